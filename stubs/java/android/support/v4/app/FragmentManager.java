// Stand-in for the Android support library's FragmentManager: hands on to the framework's FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager fm;

    public FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public Fragment findFragmentByTag(String tag) {
        return (Fragment) fm.findFragmentByTag(tag);
    }

    public boolean popBackStackImmediate() {
        return fm.popBackStackImmediate();
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }
}
