/*
 * Shows a four-character image captcha in an overlay frame and hands the typed code to a
 * caller-supplied OnConfirm. showImage stores the event name and callback, decodes the image and
 * shows the frame, and onShow puts the bitmap into the view. Tapping the image asks ImageCodeModel
 * for a fresh captcha for the same event, and the answer comes back through an ISDKResult
 * listener. The caller reports the outcome through onResult, which keeps the frame open on a
 * validation error and closes it otherwise.
 */
package com.brinofen.msdk.frame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinofen.msdk.ISDKResult;
import com.brinofen.msdk.R;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.frame.utils.ScreenUtil;
import com.brinofen.msdk.frame.utils.TextViewUtil;
import com.brinofen.msdk.model.ImageCodeModel;
import com.brinofen.msdk.utils.StringUtils;

public class SDKFrameCode extends SDKFrameBasic
{
	public interface OnConfirm
	{
		public void OnConfirm(String code);
	}

	private EditText			m_editText_Code;
	private TextView			m_textView_Error;
	private ImageView			m_imageView_Code;

	/**
	 * Holds the decoded image only between _showImage and onShow, which moves it into the view and
	 * drops the field.
	 */
	private Bitmap				m_bitmap;

	private String				m_event;
	/**
	 * Created once and reused so SDKAPIListener.listening can tell whether a refresh request is
	 * still outstanding.
	 */
	private ISDKResult			m_listener;

	private OnConfirm			m_OnConfirm;

	private static SDKFrameCode m_instance = null;

	public static SDKFrameCode getInstance()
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

	public static void onResult(int ret)
	{
		if (m_instance != null)
		{
			m_instance.on_result(ret);
		}
	}

	public static boolean showImage(String event, byte[] image, OnConfirm onConfirm)
	{
		if (m_instance != null)
		{
			return m_instance._showImage(event, image, onConfirm);
		}

		return false;
	}

	public static void instantiate(Activity activity)
	{
		if (m_instance == null)
		{
			m_instance = new SDKFrameCode();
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

	@Override
	protected boolean onCreate()
	{
		View layout = setLayout(R.layout.ui_sdk_frame_image_code);
		if (layout == null)
		{
			return false;
		}

		m_editText_Code = (EditText) layout.findViewById(R.id.editText_Code);
		m_textView_Error = (TextView) layout.findViewById(R.id.textView_Error);
		m_imageView_Code = (ImageView) layout.findViewById(R.id.imageView_Code);

		bindButton();

		return true;
	}

	@Override
	protected void onShow()
	{
		clearCodeText();

		m_imageView_Code.setImageBitmap(m_bitmap);
		m_bitmap = null;
	}

	@Override
	protected void onHide()
	{
		// Views are dropped on hide but m_event and m_OnConfirm stay set, so a later onResult or
		// image answer for this frame finds no views to change.
		m_editText_Code = null;
		m_textView_Error = null;
		m_imageView_Code = null;
		m_bitmap = null;
	}

	private boolean _showImage(String event, byte[] image, OnConfirm onConfirm)
	{
		// A blank event or a null callback returns false and leaves the frame hidden.
		if (StringUtils.isBlank(event) || onConfirm == null)
		{
			return false;
		}

		m_event = event;
		m_OnConfirm = onConfirm;

		// The bitmap is decoded before setShow because onShow reads it.
		m_bitmap = ScreenUtil.getPicFromBytes(image, null);

		setShow();

		return true;
	}

	private void on_result(int ret)
	{
		// 107 keeps the frame open with the error text visible; any other result closes it. A
		// result arriving after the frame was hidden finds no views and changes nothing.
		if (ret == SDKCode.ValidateCodeError)
		{
			if (m_textView_Error != null)
			{
				m_textView_Error.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			setHide();
		}
	}

	private void bindButton()
	{
		View button_Ok = m_layout.findViewById(R.id.button_Ok);
		{
			button_Ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					doEvent();
				}
			});
		}

		m_imageView_Code.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshCode();
			}
		});

		// The error text starts hidden and becomes visible only on a bad entry or a
		// validation-error result.
		m_textView_Error.setVisibility(View.INVISIBLE);
	}

	private void clearCodeText()
	{
		TextViewUtil.setText(m_editText_Code, null);
	}

	private void bindIlistener()
	{
		if (m_listener == null)
		{
			m_listener = new ISDKResult()
			{
				public boolean onImageCode(String event, int result, String msg, byte[] image)
				{
					onImageCodeResult(result, msg, image);
					return true;
				}
			};
		}

		SDKAPIListener.put(m_listener);
	}

	private void doEvent()
	{
		// Clicks do nothing while there is no event or while a captcha refresh is still pending.
		if (StringUtils.isBlank(m_event) || SDKAPIListener.listening(m_listener))
		{
			return;
		}

		String code = m_editText_Code.getText().toString();

		// The code must be exactly four characters and not blank; for example, "123" or "12345"
		// shows the error text and calls no callback. Which characters are typed is not checked.
		if (StringUtils.isBlank(code) || code.length() != 4)
		{
			m_textView_Error.setVisibility(View.VISIBLE);
			return;
		}

		if (m_OnConfirm != null)
		{
			m_OnConfirm.OnConfirm(code);
		}
	}

	public void refreshCode()
	{
		// Only one refresh runs at a time: the listener is registered and a new image requested
		// for the current event only when no earlier request is outstanding.
		if (!SDKAPIListener.listening(m_listener))
		{
			bindIlistener();

			ImageCodeModel.getImageCode(m_event);
		}
	}

	public void onImageCodeResult(int resultCode, String resultMsg, byte[] image)
	{
		// A null image keeps the current picture, and a hidden frame has none to change; the result
		// code and message are not used.
		if (image != null && m_imageView_Code != null)
		{
			m_imageView_Code.setImageBitmap(ScreenUtil.getPicFromBytes(image, null));
		}
	}
}
