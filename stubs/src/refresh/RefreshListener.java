// Stand-in for the refresh callback of the nested-refresh library (com.zaldaro.nestrefresh), which no
// registry serves: RefreshHeaderView calls it when a pull-down refresh starts.
package refresh;

public interface RefreshListener {
    void onRefresh();
}
