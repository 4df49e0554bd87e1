/*
 * Shows a picked image before it is sent as a reply attachment. onCreate reads the file and ticket
 * extras, disables sending, shows progress and starts an ImageLoadTask with this activity as its
 * listener. onBitmapLoaded or onLoadFailed then re-enables sending and hides progress. The loaded
 * path is kept in attachmentPath and the ticket in ticketId, next to the send click listener
 * created in the constructor.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.image.ImageLoadListener;
import com.ralrolor.mobihelp.image.ImageLoadTask;

public class AttachmentHandlerActivity extends BaseActionBarActivity implements ImageLoadListener {
	
	EditText replyText;
	/**
	 * Set only once a bitmap is shown; stays null if loading fails or the image view is missing.
	 */
	String attachmentPath;
	String ticketId;
	
	private ImageView attachImageView;
	private ImageView sendImageView;
	private ProgressBar progressBar;
	
	View.OnClickListener sendClickListener;
	
	public AttachmentHandlerActivity() {
		super();
		sendClickListener = new AttachmentSendClickListener(this);
	}
	
	
	/**
	 * Acts only when the send view exists and is visible, so a hidden send control is never
	 * enabled or disabled here.
	 */
	private void setSendEnabled(boolean enabled){
		if ( sendImageView!=null && sendImageView.getVisibility()==View.VISIBLE ){
			sendImageView.setEnabled(enabled);
		}
	}
	
	private void bindViews(){
		attachImageView = (ImageView) findViewById(R.id.mobihelp_attachment_image);
		progressBar = (ProgressBar) findViewById(R.id.mobihelp_attachment_progressbar);
		replyText = (EditText) findViewById(R.id.mobihelp_conversation_reply_text);
		
		sendImageView = (ImageView) findViewById(R.id.mobihelp_conversation_send_image_view);
		sendImageView.setOnClickListener(sendClickListener);
		
		// Resource id 0 clears the reply field's background.
		replyText.setBackgroundResource(0);
		
		//Removing add attachment button in this activity
		View addAttachment = findViewById(R.id.mobihelp_conversation_attach_image);
		if ( addAttachment!=null  && addAttachment.getVisibility()==View.VISIBLE){
			addAttachment.setVisibility(View.GONE);
		}
	}
	
	private void showProgress() {
		if (progressBar!=null && progressBar.getVisibility()!=View.VISIBLE){
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void hideProgress() {
		if (progressBar!=null && progressBar.getVisibility()==View.VISIBLE){
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, String path) {
		// Without the image view the bitmap cannot be shown, so the path is not kept and an
		// invalid-image message appears instead.
		if ( attachImageView!=null ){
			attachImageView.setImageBitmap(bitmap);	
			attachmentPath = path;
		}
		else{
			Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image), Toast.LENGTH_LONG).show();
		}
		//Disabling progress and setting send enabled
		setSendEnabled(true);
		hideProgress();
	}
	
	@Override
	public void onLoadFailed() {
		hideProgress();
		setSendEnabled(true);
		Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobihelp_activity_attachment_handler);
		MobihelpUtils.setupActionBar(this, R.string.mobihelp_activity_title_attachment_handler);
		MobihelpUtils.addPoweredByFooter(this);
		bindViews();
		
		Intent intent = getIntent();
		// Both extras must be present; otherwise an image-not-found message appears and the screen
		// closes before any load starts.
		if ( intent.hasExtra("EXTRA_FILE_URI") && intent.hasExtra("ticket_id") ){
			ticketId = intent.getStringExtra("ticket_id");
			String filePath = intent.getStringExtra("EXTRA_FILE_URI");
			// Sending stays disabled until one of the load callbacks runs, so nothing can be sent
			// while the image is still loading.
			setSendEnabled(false);
			showProgress();
			new ImageLoadTask(this, this).execute(filePath);
		}
		else{
			Toast.makeText(this, getString(R.string.mobihelp_error_image_not_found), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
		    /*
		     * This is called when the Home (Up) button is pressed
		     * in the Action Bar.
		     */
	         String parentActivityName = NavUtils.getParentActivityName(this);
	         // With no parent activity declared, Up behaves like Back; otherwise it navigates to
	         // the declared parent.
	         if ( parentActivityName ==null ) {
	        	 super.onBackPressed();
	        	 return true;
	         }
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
