/*
 * Holds one drawer menu entry: a title, an icon resource id, the Runnable to run and a
 * DrawerLayout reference, all fixed at construction and read back only through getters.
 */
package com.ixtetra.utils.ui;

import android.support.v4.widget.DrawerLayout;

public class DrawerMenuItem {
	
	private String title;
	private int iconRes;
	private Runnable action;
	private DrawerLayout drawerLayout;

	
	public DrawerMenuItem(DrawerLayout drawerLayout, String title, int iconRes, Runnable action){
		this.title = title;
		this.iconRes = iconRes;
		this.action = action;
		this.drawerLayout = drawerLayout;
	}
	
	public String getTitle() {
		return title;
	}
	public int getIconRes() {
		return iconRes;
	}
	public Runnable getAction() {
		return action;
	}
	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}
	
}
