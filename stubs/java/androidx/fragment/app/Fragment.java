// Replacement for androidx.fragment Fragment: the framework's android.app.Fragment (its startActivityForResult reaches onActivityResult).
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
