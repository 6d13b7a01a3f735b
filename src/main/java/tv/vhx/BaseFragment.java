package tv.vhx;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import tv.vhx.home.HomeActivity;
import tv.vhx.util.AuthenticationObserver;

/**
 * Base of the phone app's screens: the home activity they live in, the back key and tab bar hooks,
 * and a hook for coming back to the foreground.
 */
public class BaseFragment extends Fragment implements AuthenticationObserver {

    private boolean wasStopped = false;

    @Nullable
    public HomeActivity getHomeActivity() {
        Activity activity = getActivity();
        return activity instanceof HomeActivity ? (HomeActivity) activity : null;
    }

    /** @return true when the fragment handled the back key itself. */
    public boolean onBackPressed() {
        return false;
    }

    public void onTabBarHeightChanged() {}

    /** Called when the fragment starts again after it was stopped (the app or another screen came back). */
    public void onEnteredForeground() {}

    @Override
    public void onAuthenticateStateChanged(boolean isAuthenticated) {}

    public View inflate(LayoutInflater inflater, @LayoutRes int layoutId, @Nullable ViewGroup container) {
        return inflater.inflate(layoutId, container, false);
    }

    @Nullable
    public <T extends View> T findViewById(@IdRes int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wasStopped) {
            wasStopped = false;
            onEnteredForeground();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }
}
