/*
 * Hosts the account-binding frame, which swaps a phone-binding page and a real-name page inside
 * one container and hands off to the server frame once both are done. A single static instance is
 * created by instantiate and reached through the static show, hide, showInclude and bindSuccess.
 * onCreate builds the layout, wires the close button, registers both pages and opens the phone
 * page unless the user already has a phone. onHide destroys the pages and drops the container, so
 * no page is shown until the frame is created again.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinofen.msdk.R;
import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKPlatType;
import com.brinofen.msdk.SDKUser;
import com.brinofen.msdk.frame.bind.BindName;
import com.brinofen.msdk.frame.bind.BindPhone;
import com.brinofen.msdk.frame.plugin.SubLayout;
import com.brinofen.msdk.frame.plugin.SubLayoutList;

public class SDKFrameBind extends SDKFrameBasic
{
	/**
	 * Keys for the two pages in m_Includelist, passed to showInclude and _showInclude.
	 */
	public static final int		UI_Name  = 0;
	public static final int		UI_Phone = 1;

	private final BindName		m_BindName  = new BindName();
	private final BindPhone		m_BindPhone = new BindPhone();

	private SubLayoutList		m_Includelist = null;
	private ViewGroup			m_includeGroup = null;

	private static SDKFrameBind	m_instance = null;

	public static SDKFrameBind getInstance()
	{
		return m_instance;
	}

	public static void show()
	{
		if (m_instance != null)
		{
			m_instance.setShow();
		}
	}

	public static void hide()
	{
        if (m_instance != null)
        {
            m_instance.setHide();
        }
	}

	public static void showInclude(int name)
	{
		if (m_instance != null)
		{
			m_instance._showInclude(name);
		}
	}

	public static void instantiate(Activity activity)
	{
		// An existing instance is reused and initialised again with the new activity.
		if (m_instance == null)
		{
			m_instance = new SDKFrameBind();
		}

		m_instance.initialize(activity);
	}

	public static void uninstantiate()
	{
		if (m_instance != null)
		{
			m_instance.setHide();
		}

		m_instance = null;
	}

    /**
     * Phone binding is requested before name binding. When is_phone is above zero and is_adult is
     * zero or above, the server frame is shown and this frame hidden.
     */
    public static void bindSuccess(boolean phone, boolean idcard)
    {
        final SDKUser user = SDK.getCurrUser();
        if (user == null)
        {
            SDKFrameServer.showServer();
            hide();
            return;
        }

        if (phone)
        {
            user.setIs_phone(1);
        }

        if (idcard)
        {
            user.setIs_adult(0);
        }

        // Example: phone true with is_adult still -1 marks the phone bound, skips the phone page
        // and opens the name page. idcard true instead sets is_adult to 0, so with a phone already
        // bound the server frame opens.
        if (user.getIs_phone() <= 0)
        {
            m_instance._showInclude(UI_Phone);
        }
        else if (user.getIs_adult() < 0)
        {
            m_instance._showInclude(UI_Name );
        }
        else
        {
            SDKFrameServer.showServer();
            hide();
        }
    }

	@Override
	protected boolean onCreate()
	{
		View layout = setLayout(R.layout.ui_sdk_frame_bind);
		if (layout == null)
		{
			return false;
		}

		bindButton();

        initIncludeList();

		return true;
	}

	@Override
	protected void onHide()
	{
		if (m_Includelist != null)
		{
			// Clears both pages with the true flag, then drops the list and the group, so a later
			// _showInclude returns early until onCreate rebuilds them.
			m_Includelist.clear(true);
		}
		m_Includelist = null;
		m_includeGroup = null;
	}

	private void bindButton()
	{
		ImageView _imageView_Logo = (ImageView) m_layout.findViewById(R.id.imageView_logo);
		{
			SDKPlatType.setImageLogo(_imageView_Logo);
		}

		View _close = m_layout.findViewById(R.id.textView_close);
		{
			_close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Closing skips any remaining binding: the server frame opens and this frame
					// hides.
					SDKFrameServer.showServer();
					setHide();
				}
			});
		}

		m_includeGroup = (ViewGroup) m_layout.findViewById(R.id.include_group);
	}

	private void initIncludeList()
	{
		if (m_Includelist == null)
		{
			m_Includelist = new SubLayoutList();
		}

		m_Includelist.put(UI_Name, m_BindName);
		m_Includelist.put(UI_Phone, m_BindPhone);

        SDKUser user = SDK.getCurrUser();

        // A user with a phone bound starts on the name page; a missing user, or one without a
        // phone, starts on the phone page.
        if (user != null && user.getIs_phone() > 0)
        {
            _showInclude(UI_Name);
        }
        else
        {
            _showInclude(UI_Phone);
        }
	}

	private void _showInclude(int name)
	{
		if (m_Includelist == null || m_includeGroup == null)
		{
			return;
		}

		View old;

		// Only the container's first child is treated as the page on screen.
		if (m_includeGroup.getChildCount() > 0)
		{
			old = m_includeGroup.getChildAt(0);
		}
		else
		{
			old = null;
		}

		SubLayout showLayout = m_Includelist.get(name);

		// An unknown key, or a request for the page already shown, leaves the container as it is.
		if (showLayout == null || (old != null && showLayout.getLayout() == old))
		{
			return;
		}

		// destroyList is given the page about to be shown before that page is created into the
		// container.
		m_Includelist.destroyList(showLayout);

		showLayout.create(m_activity, m_includeGroup);
	}
}
