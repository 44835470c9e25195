package com.ixtetra.utils.ui;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Activity with an optional status bar for short messages and an optional left drawer menu. A
 * subclass hands in the status bar view and returns its drawer, drawer list and menu adapter from
 * the three drawer hooks; the drawer is wired once the subclass has set its content.
 */
public class FragmentActivityWithStatusBar extends SherlockFragmentActivity {

	private TextView statusBarView;

	public void setStatusBarView(TextView statusBarView) {
		this.statusBarView = statusBarView;
	}

	/**
	 * Shows the message in the status bar, in red for an error, or as a toast when there is no
	 * status bar.
	 */
	public void showMessage(String message, boolean error) {
		if (statusBarView != null) {
			statusBarView.setText(message);
			statusBarView.setTextColor(error ? 0xFFD32F2F : 0xFF212121);
			statusBarView.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final DrawerLayout drawerLayout = getDrawerLayout();
		final ListView drawerList = getDrawerListView();
		final LeftDrawerAdapter adapter = setupLeftDrawerMenuAdapter();
		if (drawerList != null && adapter != null) {
			drawerList.setAdapter(adapter);
			drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.getItem(position).getAction().run();
					if (drawerLayout != null) {
						drawerLayout.closeDrawer(drawerList);
					}
				}
			});
		}
	}

	/**
	 * Returns the platform menu item that the given action bar item stands for, for the support
	 * library parts that take one (the drawer toggle): each call goes to the same method of the
	 * given item.
	 */
	public android.view.MenuItem getMenuItem(final MenuItem item) {
		return (android.view.MenuItem) Proxy.newProxyInstance(android.view.MenuItem.class.getClassLoader(),
				new Class[] { android.view.MenuItem.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return MenuItem.class.getMethod(method.getName(), method.getParameterTypes()).invoke(item, args);
					}
				});
	}

	protected DrawerLayout getDrawerLayout() {
		return null;
	}

	protected ListView getDrawerListView() {
		return null;
	}

	protected LeftDrawerAdapter setupLeftDrawerMenuAdapter() {
		return null;
	}
}
