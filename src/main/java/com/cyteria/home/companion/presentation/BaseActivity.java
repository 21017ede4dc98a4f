/*
 * Gives its activities one content frame in which BaseFragment screens are added or replaced. Each
 * screen gets a tag built from its class name, and that same tag names its back stack entry.
 * Subclasses supply the layout and the frame id, and onCreate sets that layout before anything
 * else runs. fetchTopFragment maps the top back stack entry back to its fragment through the
 * shared name. Both add and replace use it to decide whether an existing single instance can be
 * reused. _isActive follows onResume and onPause so callers can tell whether the activity is in
 * the foreground.
 */
package com.cyteria.home.companion.presentation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * False until the first onResume; true only between onResume and onPause.
     */
    private boolean _isActive;

    protected abstract int getLayoutId();

    protected abstract int getContentFrameId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    @Override
    protected void onPause() {
        _isActive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isActive = true;
    }

    public boolean isActive() {
        return _isActive;
    }

    /**
     * Puts a screen on top of the current content, so the screen underneath stays in the frame. It
     * returns the fragment it used, which may be reused, new, or null if creation threw.
     */
    public <T extends BaseFragment> T addFragmentContent(Class<T> clazz, BaseFragment targetFragment, boolean singleInstance, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        T fragment = null;
        try {
            String tag = clazz.getCanonicalName();
            if (singleInstance) {
                fragment = (T) getSupportFragmentManager().findFragmentByTag(tag);
                // A fragment that is being removed cannot be reused, nor can one below the top
                // entry be added again, so a new instance is made instead.
                if (fragment != null && (fragment.isRemoving() || fragment != fetchTopFragment())) {
                    fragment = null;
                }
            }
            // newInstance needs a public no-argument constructor. Any exception in this block is
            // printed and swallowed, and the method returns whatever fragment was set so far.
            if (fragment == null)
                fragment = clazz.newInstance();
            // The args go into BaseFragment's own field, not the framework's arguments bundle.
            if (args != null)
                fragment.setArgs(args);
            if (targetFragment != null)
                fragment.setTargetFragment(targetFragment, 0);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // With singleInstance, nothing is added when the top back stack entry already carries
            // this tag (the reused fragment). The fragment is still returned and the empty
            // transaction is committed.
            if (!singleInstance || fm.getBackStackEntryCount() <= 0 || !fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals(tag)) {
                // The loop appends a counter to an already-suffixed tag, so a taken tag a.b.X
                // becomes a.b.X$1 and then a.b.X$1$2. The entry name then matches only this
                // fragment.
                int id = 1;
                while ((fm.findFragmentByTag(tag)  != null)) {
                    tag = tag + "$" + id++;
                }
                // The back stack entry is named by the same unique tag, which is what
                // fetchTopFragment looks up.
                ft = ft.add(getContentFrameId(), fragment, tag).addToBackStack(tag);
                ft.setBreadCrumbTitle(breadCrumbTitle);
                ft.setBreadCrumbShortTitle(breadCrumbShortTitle);
            }
            // The commit is asynchronous here, unlike in replaceFragmentContent, and is allowed
            // after state has been saved. In that case the change can be lost if the activity is
            // restored.
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (T) fragment;
    }

    /**
     * Shorthand with no target fragment and no breadcrumb titles, always adding a back stack
     * entry.
     */
    public <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, boolean singleInstance, Bundle args) {
        return replaceFragmentContent(clazz, null, singleInstance, true, args, null, null);
    }

    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, boolean singleInstance, boolean addToBackStack, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        return replaceFragmentContent(clazz, null, singleInstance, addToBackStack, args, breadCrumbTitle, breadCrumbShortTitle);
    }

    /**
     * Uses the same reuse lookup and tag suffixing as addFragmentContent, but swaps out whatever
     * the content frame holds, with no transition. It can also leave the change off the back
     * stack.
     */
    protected <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, Fragment targetFragment, boolean singleInstance, boolean addToBackStack, Bundle args, final String breadCrumbTitle, final String breadCrumbShortTitle) {
        T fragment = null;
        try {
            String tag = clazz.getCanonicalName();
            if (singleInstance) {
                fragment = (T) getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && (fragment.isRemoving() || fragment != fetchTopFragment())) {
                    fragment = null;
                }
            }
            if (fragment == null)
                fragment = clazz.newInstance();
            if (args != null)
                fragment.setArgs(args);
            if (targetFragment != null)
                fragment.setTargetFragment(targetFragment, 0);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            if (!singleInstance || fm.getBackStackEntryCount() <= 0 || !fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals(tag)) {
                int id = 1;
                while ((fm.findFragmentByTag(tag)  != null)) {
                    tag = tag + "$" + id++;
                }
                // Unlike the single entry-count check, a tag held by a fragment no longer on the
                // stack still forces a suffix.
                ft = ft.replace(getContentFrameId(), fragment, tag);
                String btitle = breadCrumbTitle;
                String bshortTitle = breadCrumbShortTitle;
                // without a given title, reuse the titles of the current top entry
                if (btitle == null && fm.getBackStackEntryCount() > 1) {
                    btitle = (String) fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getBreadCrumbTitle();
                    bshortTitle = (String) fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getBreadCrumbShortTitle();
                }
                // With a null title and fewer than two entries, the new entry's titles stay null.
                ft.setBreadCrumbTitle(btitle);
                ft.setBreadCrumbShortTitle(bshortTitle);
                // Without a back stack entry, back cannot undo this replace, and fetchTopFragment
                // keeps reporting the previous entry's fragment.
                if (addToBackStack)
                    ft.addToBackStack(tag);
            }
            ft.commitAllowingStateLoss();
            // Runs the commit at once, so the fragment is attached and the back stack count is
            // updated before this method returns.
            fm.executePendingTransactions();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (T) fragment;
    }

    /**
     * Shorthand with no target fragment and no breadcrumb titles.
     */
    public <T extends BaseFragment> T addFragmentContent(Class<T> clazz, boolean singleInstance, Bundle args) {
        return addFragmentContent(clazz, null, singleInstance, args, null, null);
    }

    /**
     * Reuses a single instance and always adds a back stack entry.
     */
    public <T extends BaseFragment> T replaceFragmentContent(Class<T> clazz, Bundle args) {
        return replaceFragmentContent(clazz, null, true, true, args, null, null);
    }

    /**
     * Called by BaseFragment when one of its animations ends; it does nothing unless a subclass
     * overrides it.
     */
    public void onFragmentTransitionEnd(BaseFragment fragment) {
    }

    /**
     * Returns null when the stack is empty or no fragment has the top entry's name. The cast
     * throws if the fragment found is not a BaseFragment.
     */
    public Fragment fetchTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            return (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }
        return null;
    }
}
