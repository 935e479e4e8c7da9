/*
 * Web-view screen for a listing that names its page from the loaded HTML or from the listing type
 * and watches loaded URLs for payment deduction pages. On resetPaging it either finishes with a
 * result or returns to the main page. Both exits may call updateStatus, which applies an
 * "itemInStock" or "itemForSale" filter action for objind and ehid; finishWithResult skips this
 * while editing.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class   Post2Activity6  extends WvActivity
{
    public   String objind;
    public   String ehid;
    public     boolean deductDone;
    
    @Override
    public  	String getPageTitle()
    {
        // When the page supplied no title, objind "S" and "R" get their own fixed titles and any
        // other value gets a generic one.
        if(StringUtils.isEmpty(pageTitle) )
        {
            if ( isSellMode() )
                return "刊登出售訊息";
            if(isRentMode() )
                return  "刊登出租訊息";
            return  "物件名稱";
        }
        return   pageTitle;
    }

    @Override
    public boolean isDebugEnabled()
    {
        return   true;
    }

    @Override
    public void  onHtmlDumped(String info)
    {
        // get page title
        String pattern = 
            "block-title.+>[\\n\\r\\s]+((?![<\\r\\n]+).+)"+   
            "|title-sub02\">(.+?)</";
        
        String atitle = matchFirstGroup(pattern, info);
        
        // No match leaves the title alone. A match that captured an empty string still calls
        // updateTitle but does not change pageTitle.
        if (atitle == null)
        {
            return;
        }

        if (!StringUtils.isEmpty(atitle))
        {
            pageTitle = atitle;
        }

        updateTitle();
    }

    @Override
    public void  onPageFinishedLog(String page)
    {
        // if paid
        if (page .matches(".+/pay/deduct_confirm/success\\?.+?"))
        {
            deductDone = true;
        }
        Pattern p = Pattern.compile("/pay/(?:deduct_confirm)/finish");
        Matcher m = p .matcher(page);
        
        if (!m .find())
        {
            return;
        }                
        
        if(isRentMode())
        {
            deductDone = true;
        }       
        
        LOG.debug("completed");
        // Only a finish page reaches clearCache, because other pages return above.
        clearCache();          
    }
    
    @Override
    public void  resetPaging() 
    {
    	if(deductDone) 
    	{
    		finishWithResult();
    	}
    	else
    	{
    		finishToMain();
    	}
    }
    
    /**
     * Defaults to true and changes only when onNewIntent sees an "isEdit" extra.
     */
    public    boolean  isEdit = true;
    
    public void  finishWithResult() 
    {
    	setResult(RESULT_OK);
    	
    	if(!isEdit) //編輯不影響刊登狀態
    		updateStatus(false);
    	
    	finish();
    }
    
    public    void finishToMain()
    {
    	setResult(RESULT_OK);
        finish();
        Intent intent = 
            new Intent(this, MainPageActivity.class)
            .putExtra(
                "objind",
            	objind);
        startActivityMaybe(intent, false);
        boolean apply = true;
        updateStatus(apply);
    }

    
    @Override
    public void onNewIntent(Intent i)
    {
        // The extras are copied into fields before super.onNewIntent runs.
        objind = i .getStringExtra("obj");
        ehid = i .getStringExtra("ehid");
        if( i.hasExtra("isEdit")){

            isEdit = (Boolean) i.getExtras().get("isEdit");
        }

        super.onNewIntent(i);
    }
    
    public final void updateStatus(boolean apply)
    {
    	String action;
    	
    	if(apply)
    		action = "itemInStock";
    	else
    		action = "itemForSale";
    	
    	createFilterAction(action, objind)
            .setEhid(ehid)
            .apply();
    }

    private boolean isSellMode()
    {
        return "S".equals(objind);
    }

    public final boolean isRentMode()
    {
        return "R".equals(objind);
    }    
}
