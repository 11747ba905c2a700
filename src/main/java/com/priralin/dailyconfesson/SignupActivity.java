/*
 * Runs sign-up, login and the profile view on one screen. Each has its own container, and an
 * intent extra picks which one shows first. Button clicks check the storage permission and ask for
 * it through PermissionFragment when it is missing, then start LoginUserHelper or
 * RegisterUserHelper on a new thread. Those helpers and GetAvatarHelper all report to the shared
 * SignupResponseHandler, whose message codes close the progress dialog, switch to the profile and
 * load the avatar. A picked image is decoded, turned upright from its EXIF tag, shown and saved,
 * and its uri is kept for the next registration.
 */
package com.priralin.dailyconfesson;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.FileHelper;
import com.priralin.dailyconfesson.util.SaveMediaUtil;
import com.priralin.dailyconfesson.util.Utility;
import com.priralin.dailyconfesson.webhelpers.GetAvatarHelper;
import com.priralin.dailyconfesson.webhelpers.LoginUserHelper;
import com.priralin.dailyconfesson.webhelpers.RegisterUserHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Sent with the picker intent and matched in onActivityResult, so only results from that
	 * picker are handled there.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;

	private Button mLoginOkBtn, mLoginCancelBtn;
	private Button mSignupOkBtn, mSignupCancelBtn;
	private Button mSignupAvatarBtn;
	private Button mLogoutBtn;

	private EditText mLoginUsernameEt;
	private EditText mLoginPasswordEt;
	private EditText mSignupUsernameEt;
	private EditText mSignupPasswordEt;
	private EditText mSIgnupRePasswordEt;
	private ImageView mAvatarView;
	private ImageView mProfileAvatarView;

	/**
	 * Only one container is made visible at a time, in onCreate or in onRegistrationSuccess, which
	 * hides the other two.
	 */
	private LinearLayout mSignupContainer, mLoginContainer, mProfileContainer;
	private TextView mProfileUsernameTv;

	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main looper,
	 * and helper threads can post results that touch views.
	 */
	private SignupResponseHandler mRespHandler;
	/**
	 * Replaced by a new dialog on each prepareAndShowProgressDialog call. The handler closes
	 * whichever instance is current.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the latest permission dialog so onRequestPermissionsResult can forward the result to
	 * it.
	 */
	PermissionFragment permissionFragment;

	/**
	 * Stays null until an image is picked. It is passed to RegisterUserHelper as is, so a sign-up
	 * with no pick sends null.
	 */
	Uri uriToUploadPic;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		mLoginContainer = findViewById(R.id.login_user_layout);
		mSignupContainer = findViewById(R.id.reg_user_layout);
		mProfileContainer = findViewById(R.id.profile_user_layout);

		mLoginOkBtn = findViewById(R.id.login_ok_btn);
		mLoginCancelBtn = findViewById(R.id.login_cancel_btn);
		mSignupOkBtn = findViewById(R.id.signup_ok_btn);
		mSignupCancelBtn = findViewById(R.id.signup_cancel_btn);
		mSignupAvatarBtn = findViewById(R.id.signup_avatar_btn);
		mLogoutBtn = findViewById(R.id.profile_logout_btn);

		mLoginUsernameEt = findViewById(R.id.login_username_et);
		mLoginPasswordEt = findViewById(R.id.login_password_et);
		mSignupUsernameEt = findViewById(R.id.signup_username_et);
		mSignupPasswordEt = findViewById(R.id.signup_password_et);
		mSIgnupRePasswordEt = findViewById(R.id.signup_re_password_et);
		mAvatarView = findViewById(R.id.signup_avatar_view);
		mProfileAvatarView = findViewById(R.id.profile_avatar_view);
		mProfileUsernameTv = findViewById(R.id.profile_username);

		mLoginOkBtn.setOnClickListener(this);
		mLoginCancelBtn.setOnClickListener(this);
		mSignupOkBtn.setOnClickListener(this);
		mSignupCancelBtn.setOnClickListener(this);
		mSignupAvatarBtn.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);

		mRespHandler = new SignupResponseHandler();

		if (ContextCompat.checkSelfPermission(this, Utility.READ_WRITE_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED) {
			permissionFragment = new PermissionFragment(new PermissionListener() {
				// A grant at start needs no follow-up, because every button checks the permission
				// again before acting.
				@Override
				public void onPermissionGrant() {

				}

				@Override
				public void onPermissionDeny() {
					Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
				}
			});
			permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
		}

		Intent intent = getIntent();
		// A missing extra falls back to 1, the sign-up form. Values other than 1 to 3 reveal no
		// container here.
		int what = intent.getIntExtra("what_layout_extra", 1);

		switch (what) {
			case 1:
				mSignupContainer.setVisibility(View.VISIBLE);
				break;
			case 2:
				mLoginContainer.setVisibility(View.VISIBLE);
				break;
			case 3:
				mProfileContainer.setVisibility(View.VISIBLE);
				// Profile mode expects a stored current user, because getUsername is called on the
				// result with no null check.
				CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
				mProfileUsernameTv.setText(currentUser.getUsername());


				SharedPreferences sharedPrefs = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
				// A cached avatar path is only written by handler code 34. Once it is stored,
				// later profile visits read the file and skip the network fetch.
				if (sharedPrefs.contains("key_user_avatar_url")) {
					String filePath = sharedPrefs.getString("key_user_avatar_url", "");
					setUserAvatar(filePath);

				} else {
					prepareAndShowProgressDialog();
					Runnable task = new GetAvatarHelper(mRespHandler);
					new Thread(task).start();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Masking keeps the low 16 bits, so, for example, 0x10001 is forwarded as 1, with any bits
		// set above the fragment's own code cleared.
		int requestCodeResult = requestCode & 0xffff;
		super.onRequestPermissionsResult(requestCodeResult, permissions, grantResults);

		if (permissionFragment != null) {
			permissionFragment.onRequestPermissionsResult(requestCodeResult, permissions, grantResults);
		}
	}

	@Override
	public void onClick(View view) {
		// Checked once per click. Each guarded action below either runs at once or waits for the
		// grant callback, and a denial only shows a toast, so the user must tap again.
		boolean isPermissionAllowed = ContextCompat.checkSelfPermission(this, Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
		switch (view.getId()) {
			case R.id.login_ok_btn:
				if (!isPermissionAllowed) {
					permissionFragment = new PermissionFragment(new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							login();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
						}
					});
					permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				} else {
					login();
				}
				break;
			case R.id.login_cancel_btn:
				finish();
				break;
			case R.id.signup_ok_btn:
				if (!isPermissionAllowed) {
					permissionFragment = new PermissionFragment(new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							signUp();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
						}
					});
					permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				} else {
					signUp();
				}
				break;
			case R.id.signup_cancel_btn:
				finish();
				break;
			case R.id.signup_avatar_btn:
				if (!isPermissionAllowed) {
					permissionFragment = new PermissionFragment(new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							startImagePickerActivity();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
						}
					});
					permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
				} else {
					startImagePickerActivity();
				}
				break;
			case R.id.profile_logout_btn:
				// The stored user is deleted before the screen closes, so the next profile visit
				// has no user to read.
				DatabaseHelper.getInstance().deleteUser();
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker returns a result code other than RESULT_OK and is ignored, so any
		// earlier pick is kept.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
			try {
				Uri imageUri = data.getData();
				// The file path is used only to read the EXIF orientation and to name the saved
				// copy. Pixels are read from the content uri.
				String filePath = new FileHelper(SignupActivity.this).getRealPathFromUri(imageUri);
				File file = new File(filePath);
				int orientation = getImageOrientation(file.getAbsolutePath());

				InputStream imageStream = getContentResolver().openInputStream(imageUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Half width and height at two bytes per pixel. For example, a 4000x3000 photo
				// decodes to 2000x1500, which is 6,000,000 bytes.
				options.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
				imageStream.close();
				// Applies the EXIF angle so the preview and the saved copy are upright. An angle
				// of 0 leaves the image as it is.
				bitmap = checkRotationFromCamera(bitmap, orientation);
				mAvatarView.setImageBitmap(bitmap);
				String photoName = file.getName();
				// This pick replaces any earlier one, also when saving yields no uri.
				uriToUploadPic = null;
				// SDK_INT above Q means API 30 and later, where SaveMediaUtil saves the image.
				// Older versions write straight to external storage.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
					Uri filePath1 = SaveMediaUtil.saveImage(SignupActivity.this, bitmap, photoName);
					if (filePath1 != null){
						uriToUploadPic = filePath1;
					}
				}else {
					File dir = new File(Environment.getExternalStorageDirectory() + "/DailyConfession");
					if (!dir.exists()) {
						dir.mkdir();
					}

					File file1 = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", photoName);
					// An existing file with the same name is kept as is, and its uri is still used
					// for upload. A failed write leaves no file, so the picked uri is used.
					if (!file1.exists()) {
						try {
							FileOutputStream os = new FileOutputStream(file1);
							// PNG is lossless, so the quality value of 75 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 75, os);
							os.close();
						}catch (IOException e){
							e.printStackTrace();
							file1.delete();
						}
					}
					if (file1.exists()) {
						uriToUploadPic = Uri.fromFile(file1);
					}
				}
				// Falls back to the picker's own uri when no saved copy gave one.
				if (uriToUploadPic == null){
					uriToUploadPic = imageUri;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rotates about the origin with filtering. createBitmap re-fits the result, so, for example, a
	 * 90 degree turn of a 200x100 bitmap gives 100x200.
	 */
	private Bitmap checkRotationFromCamera(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
		return rotatedBitmap;
	}

	/**
	 * Maps only the three pure rotation tags to degrees. Normal, flipped or transposed tags, and
	 * an unreadable file, all return 0.
	 */
	public static int getImageOrientation(String imagePath){
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	private void startImagePickerActivity() {
		// Opens a picker over external media images. The choice comes back to onActivityResult
		// under REQUEST_PICK_IMAGE.
		Intent getImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(getImageIntent, REQUEST_PICK_IMAGE);
	}

	private void login() {
		String username = mLoginUsernameEt.getText().toString().trim();
		String password = mLoginPasswordEt.getText().toString().trim();

		// Checks are made after trimming, so input made only of spaces counts as empty, and no
		// request is started.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getString(R.string.text_fill_all_inputs), Toast.LENGTH_SHORT).show();
			return;
		}

		prepareAndShowProgressDialog();

		Runnable task = new LoginUserHelper(username, password, mRespHandler);
		(new Thread(task)).start();

	}

	private void signUp() {
		String username = mSignupUsernameEt.getText().toString().trim();
		String password = mSignupPasswordEt.getText().toString().trim();
		String rePassword = mSIgnupRePasswordEt.getText().toString().trim();
		String email = username + "@mail.com";



		if (username.length() == 0 || password.length() == 0 || rePassword.length() == 0) {
			Toast.makeText(this, getString(R.string.text_fill_all_inputs), Toast.LENGTH_SHORT).show();
			return;
		}

		// Both fields are trimmed first, so "abc " and "abc" count as a match.
		if (!password.equals(rePassword)) {
			Toast.makeText(this, getString(R.string.text_passwords_not_match), Toast.LENGTH_SHORT).show();
			return;
		}


			prepareAndShowProgressDialog();

			Runnable task;

			// The helper receives the current dialog as well as the handler. The picked uri may be
			// null.
			task = new RegisterUserHelper(username, password, email, uriToUploadPic,
					mProgressDialog, mRespHandler);
			(new Thread(task)).start();

	}


	/**
	 * Cannot be cancelled by back or an outside touch, so it stays until a handler message closes
	 * it.
	 */
	private void prepareAndShowProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.text_wait));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * Shared by registration and login success: switches to the profile and starts the avatar
	 * fetch, which shows a fresh progress dialog.
	 */
	private void onRegistrationSuccess(int id) {
		Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
		mLoginContainer.setVisibility(View.GONE);
		mSignupContainer.setVisibility(View.GONE);
		mProfileContainer.setVisibility(View.VISIBLE);

		CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
		mProfileUsernameTv.setText(currentUser.getUsername());

		prepareAndShowProgressDialog();
		Runnable task = new GetAvatarHelper(mRespHandler);
		(new Thread(task)).start();

	}

	private void onRegistrationError(int id) {
		Toast.makeText(this, getString(id), Toast.LENGTH_SHORT).show();
	}

	/**
	 * decodeFile returns null when the file is missing or cannot be decoded, and the view then
	 * shows no image.
	 */
	private void setUserAvatar(String filePath) {

		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		mProfileAvatarView.setImageBitmap(bitmap);
	}

	/**
	 * Results are routed by msg.what. Codes 21 and 34 also expect a String in msg.obj.
	 */
	private class SignupResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String data = "";
			switch (msg.what) {
				case 33:
					// Skipped while the activity is finishing, so no dismiss is attempted on a
					// screen that is being closed.
					if (mProgressDialog.isShowing() && !SignupActivity.this.isFinishing()) {
						mProgressDialog.dismiss();
					}
					break;
				case 1:
					onRegistrationSuccess(R.string.text_user_registered);
					break;
				case -2:
					onRegistrationError(R.string.text_error_on_registration);
					break;
				case 21:
					data = (String) msg.obj;
					Toast.makeText(SignupActivity.this, data, Toast.LENGTH_SHORT).show();
					break;
				case 22:
					// Closes the login dialog before onRegistrationSuccess opens a new one for the
					// avatar fetch.
					if (mProgressDialog.isShowing() && !SignupActivity.this.isFinishing()) {
						mProgressDialog.dismiss();
					}
					onRegistrationSuccess(R.string.text_login_success);
					break;
				case 23:
					if (mProgressDialog.isShowing() && !SignupActivity.this.isFinishing()) {
						mProgressDialog.dismiss();
					}
					onRegistrationError(R.string.text_login_error);
					break;

				case 34:
					data = (String) msg.obj;
					// The application context is used here, and the key and file are the same ones
					// onCreate reads, so the cached path is found on the next profile visit.
					SharedPreferences.Editor editor = DailyVersesApplication.getContext()
							.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).edit();
					editor.putString("key_user_avatar_url", data);
					// commit writes synchronously on the main thread, so the path is stored before
					// the avatar is shown.
					editor.commit();

					setUserAvatar(data);

					if (mProgressDialog.isShowing() && !SignupActivity.this.isFinishing()) {
						mProgressDialog.dismiss();
					}
					break;
				default:

					break;
			}
		}
	}
}
