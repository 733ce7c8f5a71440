package so.plotline.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import so.plotline.insights.Plotline;

/** A host app's screen: a few views with ids, and Plotline.init against the endpoint it is given. */
public class ExampleHost extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_host);
        Plotline.init(this, "example-key", "example-user", getIntent().getStringExtra("endpoint"));
    }
}
