/*
 * Fragment for the apps screen that holds the running download job and the cancel flag that the
 * download dialog sets.
 */
package top.niunaijun.blackboxa.view.apps;

import android.app.Fragment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The apps screen. It keeps the running shortcut download and its cancel flag; the apps list
 * itself is not part of this code.
 */
public final class AppsFragment extends Fragment {
    public c5.x0_2 downloadJob;
    public AtomicBoolean downloadCancelled;
}
