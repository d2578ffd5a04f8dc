// Replacement for androidx.fragment FragmentManager: hands on to the framework's android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        // Throws ClassCastException when the tag finds a framework fragment that is not of this
        // class.
        return (Fragment) manager.findFragmentByTag(tag);
    }
}
