// Replacement for androidx.appcompat AppCompatActivity: a FragmentActivity, so the framework's Activity does the work.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
