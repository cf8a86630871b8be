package com.landeto.mobile.android;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.landeto.mobile.ShopperAccount;
import com.landeto.mobile.android.core.ShopperLoginMgr;

/**
 * Handles shared functionality related to two-factor login, such as the
 * login result parcelable, the handler for login messages and the
 * request and result codes used with startActivityForResult
 */
public class TwoFactorLogin
{
	/**
	 * Login result parcelable
	 */
	public static class LoginResult implements Parcelable
	{
		/**
		 * Parcelled as the enum ordinal, so reordering or inserting LoginStatus constants changes
		 * what existing parcels decode to.
		 */
		public LoginStatus 	mLoginStatus;
		public String		mMaskedSmsPhone;				// number the SMS with PIN was sent to
		public String		mSupportPhone;					// support number
		public String		mMinutesUntilTokenExpiration;	// amount of time left before token expires (in minutes)

		/**
		 * Constructor
		 */
		public LoginResult()
		{
			// Only this constructor sets NULL; one built from a parcel with an out-of-range
			// ordinal keeps mLoginStatus as null.
			mLoginStatus = LoginStatus.NULL;
		}

		/**
		 * Constructor from parcel
		 *
		 * @param parcel
		 */
		public LoginResult(Parcel parcel)
		{
			readFromParcel(parcel);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * Writes object to a parcel
		 *
		 * @param parcel
		 * @param flags
		 */
		@Override
		public void writeToParcel(Parcel parcel, int flags)
		{
			// Field order must match readFromParcel exactly: status, masked phone, support phone,
			// minutes.
			parcel.writeInt(mLoginStatus.ordinal());
			parcel.writeString(mMaskedSmsPhone);
			parcel.writeString(mSupportPhone);
			parcel.writeString(mMinutesUntilTokenExpiration);
		}

		/**
		 * Initializes object from a parcel
		 *
		 * @param parcel
		 */
		public void readFromParcel(Parcel parcel)
		{
			final int loginStatusOrdinal = parcel.readInt();
			// An ordinal past the last constant leaves mLoginStatus unchanged; a negative one
			// would throw.
			if(loginStatusOrdinal < LoginStatus.values().length)
				mLoginStatus = LoginStatus.values()[loginStatusOrdinal];

			mMaskedSmsPhone = parcel.readString();
			mSupportPhone = parcel.readString();
			mMinutesUntilTokenExpiration = parcel.readString();
		}

		/**
		 * Static field used to regenerate LoginResult objects from a parcel
		 */
		public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>()
		{
			@Override
			public LoginResult createFromParcel(Parcel parcel)
			{
				return new LoginResult(parcel);
			}

			@Override
			public LoginResult[] newArray(int i)
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Different login statuses
	 */
	public enum LoginStatus
	{
		/**
		 * NULL is the unset state from the no-argument constructor. Add new constants only at the
		 * end, since parcels carry ordinals.
		 */
		NULL,
		SUCCESS,
		FAILURE,
		SERVICE_ERROR,
		SESSION_EXPIRED
	}

	/**
	 * Handler class to process login messages
	 */
	public static abstract class LoginHandler extends Handler
	{
		/**
		 * Public state for subclasses; this class never reads or writes it.
		 */
		public ShopperAccount mShopperAccount;
		public LoginResult mLoginResult;

		/**
		 * Specifies whether or not messages should be processed or not
		 */
		public boolean cancelMessages = false;

		/**
		 * Sets whether messages should be processed or cancelled.
		 * When set to true, any pending messages are removed on the handler
		 * @param cancel
		 */
		public void setCancelMessages(boolean cancel)
		{
			// Passing null removes every pending message and callback on this handler, not only
			// login ones.
			cancelMessages = cancel;
			if(cancelMessages)
				removeCallbacksAndMessages(null);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// While cancelled, any message still delivered is dropped silently, onUnhandled
			// included.
			if(!cancelMessages)
			{
				switch (msg.what)
				{
					case ShopperLoginMgr.LOGIN_REQ_STARTED:
						onLoginRequestStarted();
						break;

					case ShopperLoginMgr.LOGIN_REQ_FINISHED:
						onLoginRequestFinished();
						break;

					case ShopperLoginMgr.LOGIN_SUCCESS:
						onLoginSuccess();
						break;

					case ShopperLoginMgr.LOGIN_FAILURE:
						onLoginFailure();
						break;

					case ShopperLoginMgr.LOGIN_REQ_ERROR:
						onLoginReqError();
						break;

					case ShopperLoginMgr.LOGIN_REQ_DNS_ERROR:
						onLoginReqDnsError();
						break;

					case ShopperLoginMgr.LOGIN_REQ_TWO_FACTOR:
						onLoginReqTwoFactor();
						break;

					case ShopperLoginMgr.LOGIN_CAPTCHA_REQUIRED:
						onLoginCaptchaRequired();
						break;

					case ShopperLoginMgr.LOGIN_REQ_LOCKED:
						onLoginLocked();
						break;

					default:
						// Unknown codes are logged and then passed to onUnhandled.
						Log.w("gd", "Unhandled login message: " + msg);
						onUnhandled(msg);
				}
			}
		}

		/**
		 * Hooks are empty by default, so a subclass overrides only the ones it needs.
		 */
		protected void onLoginCaptchaRequired() {}

		protected void onLoginLocked() {}

		protected void onLoginRequestStarted() {}

		protected void onLoginRequestFinished() {}

		protected void onLoginSuccess() {}

		protected void onLoginFailure() {}

		protected void onLoginReqError() {}

		protected void onLoginReqDnsError() {}

		protected void onLoginReqTwoFactor() {}

		protected void onUnhandled(Message msg) {}
	}

	/**
	 * Request code for two-factor authentication login
	 */
	public static final int REQUEST_CODE_TWO_FACTOR_LOGIN = 1;

	/**
	 * Result code for two-factor authentication login cancel
	 */
	public static final int RESULT_CODE_TWO_FACTOR_LOGIN_CANCEL 			= 0;

	/**
	 * Result code for two-factor authentication login successful
	 */
	public static final int RESULT_CODE_TWO_FACTOR_LOGIN_SUCCESS 			= 1;

	/**
	 * Result code for two-factor authentication login session expired
	 */
	public static final int RESULT_CODE_TWO_FACTOR_LOGIN_SESSION_EXPIRED 	= 2;

	/**
	 * The default masked sms phone number
	 */
	public static final String DEFAULT_MASKED_SMS_PHONE = "###-###-####";

	/**
	 * The default time (minutes) until the authentication token expires
	 */
	public static final String DEFAULT_TIME_UNTIL_TOKEN_EXPIRATION_MINUTES = "20";
}
