/*
 * Generic drop-down popup: a PopupWindow whose content is a ListView backed by an ArrayAdapter
 * over the caller's list. The caller sets the adapter and the callbacks, then showAsDropDown sizes
 * the popup to its rows before showing it. A row tap reports the item and dismisses the popup.
 * Every dismissal, by a tap or by an outside touch, reaches OnDismiss.
 */
package com.brinofen.msdk.frame.plugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * Drop-down list shown under a view: a PopupWindow holding a ListView over the given list.
 */
public class DropDown<T> extends PopupWindow
{
	public interface OnSelected
	{
		void onSelected(View view, int index, Object item);
	}

	public interface OnDismiss
	{
		void onDismiss();
	}

	public interface OnUpdateView
	{
		void onUpdateView(ArrayAdapter adapter, View view, Object item, int index);
	}

	private final Context		m_context;
	private final ListView		m_listView;
	private ArrayAdapter<T>		m_adapter;

	private OnSelected			m_onSelected;
	private OnDismiss			m_onDismiss;
	private OnUpdateView		m_onUpdateView;

	private int					m_maxHeight;
	private int					m_minHeight;

	public DropDown(Context context)
	{
		super(context);

		m_context = context;
		m_listView = new ListView(context);
		setContentView(m_listView);

		// Focusable and outside-touchable with a transparent background, so a touch outside the
		// popup dismisses it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (m_onSelected != null)
				{
					// Rows exist only after setAdapter, so m_adapter is set whenever a row can be
					// tapped.
					m_onSelected.onSelected(view, position, m_adapter.getItem(position));
				}
				// Dismissed after the callback, and the dismissal then reaches OnDismiss.
				dismiss();
			}
		});

		setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (m_onDismiss != null)
				{
					m_onDismiss.onDismiss();
				}
			}
		});
	}

	public void setOnSelected(OnSelected onSelected)
	{
		m_onSelected = onSelected;
	}

	public void setOnDismiss(OnDismiss onDismiss)
	{
		m_onDismiss = onDismiss;
	}

	public void setOnUpdateView(OnUpdateView onUpdateView)
	{
		m_onUpdateView = onUpdateView;
	}

	/**
	 * Rows are inflated from itemLayoutId, textViewId shows each item's toString, and every row is
	 * passed to OnUpdateView. The adapter works on the list itself.
	 */
	public void setAdapter(int itemLayoutId, int textViewId, List<T> list)
	{
		m_adapter = new ArrayAdapter<T>(m_context, itemLayoutId, textViewId, list)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				if (m_onUpdateView != null)
				{
					// Called for every row the list shows and for each row measureHeight builds,
					// so OnUpdateView also sees rows that are never displayed.
					m_onUpdateView.onUpdateView(this, view, getItem(position), position);
				}
				return view;
			}
		};
		m_listView.setAdapter(m_adapter);
	}

	/**
	 * 0 means no bound.
	 */
	public void setMaxHeight(int maxHeight)
	{
		m_maxHeight = maxHeight;
	}

	public void setMinHeight(int minHeight)
	{
		m_minHeight = minHeight;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff)
	{
		// The height is fixed at show time; items added while the popup is open do not resize it.
		setHeight(measureHeight());
		super.showAsDropDown(anchor, xoff, yoff);
	}

	/**
	 * The rows' total height, bounded by the min and max height.
	 */
	private int measureHeight()
	{
		int height = 0;
		if (m_adapter != null)
		{
			// UNSPECIFIED lets each row take its natural height, with no bound on width either.
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < m_adapter.getCount(); i++)
			{
				// Rows are built fresh with no convertView, so every item is inflated once more on
				// each show.
				View row = m_adapter.getView(i, null, m_listView);
				row.measure(spec, spec);
				// Each row adds one divider height, so three 40px rows with 1px dividers give 123.
				height += row.getMeasuredHeight() + m_listView.getDividerHeight();
			}
		}

		// The max bound is applied first and the min second, so a min above the max wins; max 100
		// with min 150 gives 150.
		if (m_maxHeight > 0 && height > m_maxHeight)
		{
			height = m_maxHeight;
		}
		// With no adapter the total is 0, so the popup opens at the min height, which is 0 if
		// never set.
		if (height < m_minHeight)
		{
			height = m_minHeight;
		}
		return height;
	}
}
