/*
 * Hosts a stack of child fragments in R.id.fragmentLayout through the child fragment manager,
 * which onCreateView fetches the first time it runs. addFragment replaces the visible child and
 * pushes the change onto the back stack. handleKeyBack pops that stack while it has more than one
 * entry. addFragment needs onCreateView to have run first, since mFragmentManager is null until
 * then.
 */
package com.sydarex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NestFragment extends BaseFragment{
	protected FragmentManager mFragmentManager = null;
	protected NestFragment mNestFragment = this;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(mFragmentManager == null) {
			mFragmentManager = getChildFragmentManager();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public boolean handleKeyBack() {
		// The bottom entry is never popped. When only it remains, false is returned so the caller
		// handles back itself.
		if(mFragmentManager != null && mFragmentManager.getBackStackEntryCount() > 1) {
			mFragmentManager.popBackStack();
			return true;
		}
		return false;
	}
	
	public void addFragment(Fragment fragment, String tag) {
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.fragmentLayout, fragment, tag);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();	
	}
	
	public Fragment addFragment(Class<?> cls, String tag, Bundle data) {
		IndependentFragment fragment = null;
		try {
			// cls must be instantiable by newInstance and must be an IndependentFragment. Any
			// failure, including a bad cast, is printed and gives null instead of an exception.
			fragment = (IndependentFragment)cls.newInstance();
			fragment.setNestFragment(mNestFragment);
			fragment.setData(data);
			mNestFragment.addFragment(fragment, tag);
		}
		catch(Exception e) {
			System.out.println(e);
			fragment = null;
		}
		return fragment;
	}
}
