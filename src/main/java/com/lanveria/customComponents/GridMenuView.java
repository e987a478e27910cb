/*
 * Fills this menu view from an inflated layout holding a RecyclerView, choosing adapter and layout
 * by the tag: a vertical list of backgrounds for "background" in any case, otherwise a grid of
 * colors. The adapter stays in a public field so isNativeVisible can query it later; it returns
 * false before populateMenu runs or when the color adapter is in use.
 */
package com.lanveria.customComponents;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.lanveria.R;
import com.lanveria.adapters.BackgroundsAdapter;
import com.lanveria.adapters.ColorsAdapter;

public class GridMenuView extends MenuView
{
	private static final String LOG_TAG = "GridMenuView";
	
	public RecyclerView.Adapter adapter;
	public RecyclerView recyclerView;
	
	public GridMenuView(Context context) 
	{
	    this(context, null);
	}
	public GridMenuView(Context context, AttributeSet attrs) 
	{
	    this(context, attrs, 0);
	}
	public GridMenuView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
	    super(context, attrs, defStyleAttr);
	}
	
	public void populateMenu(Activity activity, String tag)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Returning here leaves recyclerView and adapter null, so isNativeVisible keeps reporting
		// false.
		if (inflater == null) return;
		
		// Inflating with this view as root attaches the layout's children to it, which is why the
		// container lookup below finds them.
		View inflated = inflater.inflate(R.layout.layout_grid_menu_view, this);
		
		recyclerView = (RecyclerView) inflated.findViewById(R.id.menu_container);
		
		RecyclerView.LayoutManager layoutManager;
		
		if ("background".equalsIgnoreCase(tag))
		{
			adapter = new BackgroundsAdapter(activity);
			layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		}
		else
		{
			adapter = new ColorsAdapter(activity);
			layoutManager = new GridLayoutManager(activity, ColorsAdapter.NUM_OF_COLUMNS, LinearLayoutManager.VERTICAL, false);
			recyclerView.setHasFixedSize(true);
		}
		
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}
	
	public boolean isNativeVisible()
	{
		return (adapter instanceof BackgroundsAdapter) ? 
				((BackgroundsAdapter) adapter).isNativeVisible() : false;
	}
}
