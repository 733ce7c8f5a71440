/*
 * Finds the view a step targets in the current activity. findView first picks a root: the
 * activity's content view or, when a fragment id is given, the view of the first visible current
 * fragment whose class name matches. It then searches that root by client element id, or else
 * walks it depth-first with find and matches.
 */
package so.plotline.insights;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Models.ClientElementSelector;

/**
 * Finds a step's element in the activity: by client element id (the resource entry name of the
 * view's id), else by selector; inside the named fragment's view when a fragment is named.
 */
public class ViewFinder {

    public static View findView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector selector) {
        if (activity == null) return null;
        View root = activity.findViewById(android.R.id.content);
        if (clientFragmentId != null && !clientFragmentId.isEmpty()) {
            root = null;
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                // A NavHostFragment holds its pages as the primary navigation child
                if (fragment instanceof NavHostFragment)
                    fragment = fragment.getChildFragmentManager().getPrimaryNavigationFragment();
                if (fragment != null && fragment.isVisible() && fragment.getView() != null
                        && DrawableUtils.fragmentMatches(clientFragmentId, fragment.getClass().getSimpleName())) {
                    root = fragment.getView();
                    break;
                }
            }
            // Naming a fragment that is not visible gives null; the search does not fall back to
            // the whole activity.
            if (root == null) return null;
        }

        if (clientElementId != null && !clientElementId.isEmpty()) {
            return DrawableUtils.findViewByClientElementId(activity, root, clientElementId);
        }
        // With no element id and an invalid selector, the result is null rather than the root's
        // first view.
        return ClientElementSelector.isValid(selector) ? find(root, view -> matches(view, selector)) : null;
    }

    public interface ViewMatcher {
        boolean matches(View view);
    }

    // Depth-first, parents before children: the first view under view that matches
    public static View find(View view, ViewMatcher matcher) {
        if (view == null) return null;
        if (matcher.matches(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), matcher);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean matches(View view, ClientElementSelector selector) {
        // An empty class name or empty text matches any view. Text is compared only on TextViews,
        // so any other view fails a non-empty text. The class name may be simple or fully
        // qualified.
        boolean classMatches = selector.className.isEmpty()
                || selector.className.equals(view.getClass().getSimpleName())
                || selector.className.equals(view.getClass().getName());
        return classMatches && (selector.text.isEmpty()
                || (view instanceof TextView && selector.text.equals(((TextView) view).getText().toString())));
    }
}
