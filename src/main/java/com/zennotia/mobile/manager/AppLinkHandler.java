/*
 * Base for turning an app link path into typed data: the constructor takes the path from the
 * provider when it is supported, getAppLinkData strips a leading "/applink" segment, lets the
 * subclass parsePath consume the rest, and caches what createAppLinkData builds. Prefix checks
 * shorten the stored path as they match, so later calls see only what remains.
 */
package com.zennotia.mobile.manager;

import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.AppLinkData;
import com.zennotia.mobile.data.IAppLinkDataProvider;
import org.apache.commons.lang3.StringUtils;

abstract public class AppLinkHandler<T extends AppLinkData> {
    public IAppLinkDataProvider provider;
    public String path;
    public T cachedData;

    public AppFunc getAppFunc() {
        return resolveFunc();
    }

    public AppLinkHandler(IAppLinkDataProvider provider){
        this.provider = provider;
        if(provider.isSupported()){
            this.path = provider.path();
        }
    }

    public T getAppLinkData(){
        if(cachedData != null) return cachedData;
        if(matchesPrefix("/applink") && parsePath()){
            cachedData = createAppLinkData();
            return cachedData;
        }
        return null;
    }

    abstract public T createAppLinkData();
    public abstract AppFunc resolveFunc();

    public abstract boolean parsePath();

    public boolean matchesPrefix(String prefix){
        return consumePrefix(prefix, true);
    }

    /**
     * With withSlash the path must start with prefix plus "/", but only prefix itself is removed;
     * for path "/applink/favorite/list/sell" and prefix "/applink" the path becomes
     * "/favorite/list/sell".
     */
    public boolean consumePrefix(String prefix, boolean withSlash){
        String pf = withSlash ? buildPrefix(prefix) : prefix;
        if(!StringUtils.isEmpty(this.path) && path.startsWith(pf)){
            setPath(path.replaceFirst(prefix,""));
            return true;
        }
        return false;
    }

    public String buildPrefix(String prefix){
        return String.format("%s%s", prefix, "/");
    }

    public String getPath(){
        return path;
    }

    public void setPath(String path){
        this.path = path;
    }
}
