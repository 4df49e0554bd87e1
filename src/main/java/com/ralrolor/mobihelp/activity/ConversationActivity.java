/*
 * Shows one ticket's conversation and the controls to reply, confirm closing, or start a new
 * conversation. onCreate needs the ticket extras, binds views and starts a loader for the ticket.
 * Each load refills the shared message list and unread set, marks the ticket read and picks which
 * control group to show from the ticket status. A timer runs while the screen is resumed, and an
 * account suspension broadcast can show a disabled-support message. The noClicked flag survives
 * recreation and, while set, keeps loads from changing the layout and onResume from starting the
 * timer.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ConversationAdapter;
import com.ralrolor.mobihelp.data.AppSettings;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.image.AttachmentHelper;
import com.ralrolor.mobihelp.image.ImageCache;
import com.ralrolor.mobihelp.loader.ConversationLoader;
import com.ralrolor.mobihelp.b.Ticket;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.GenericResponse;
import com.ralrolor.mobihelp.service.message.MarkAsReadRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationActivity extends EventfulActionBarActivity implements LoaderManager.LoaderCallbacks{

	/**
	 * Filled from the loader's unread ids and handed to the adapter together with conversations.
	 */
	private Set unreadIds = new HashSet();
	private List conversations = new ArrayList();
	String ticketId;	
	EditText replyText;
	/**
	 * Saved under "onNoClicked"; while true, loads leave the visible groups unchanged and onResume
	 * starts no timer.
	 */
	boolean noClicked;
	
	private ImageCache imageCache;
	private ConversationAdapter conversationAdapter;
	private CountDownTimer timeoutTimer;
	
	//Layouts
	private View replyGroup;
	private View closeConfirmationGroup;
	private View startNewConversationGroup;
	
	//Buttons
	private ImageView attachImageView;
	
	private ImageView sendImageView;
	private Button closeYesButton;
	private Button closeNoButton;
	private Button newConversationButton;
	private String description;
	
	//Listeners
	View.OnClickListener attachClickListener;
	View.OnClickListener sendClickListener;
	View.OnClickListener closeYesClickListener;
	View.OnClickListener closeNoClickListener;
	View.OnClickListener newConversationClickListener;
	
	private Ticket ticket;
	private ListView conversationList;
	private String status;
	private AppSettings settings;
	
	public ConversationActivity() {
		super();
		attachClickListener = new AttachClickListener(this);
		sendClickListener = new SendReplyClickListener(this);
		closeYesClickListener = new CloseClickListener(this);
		closeNoClickListener = new CloseNoClickListener(this);
		newConversationClickListener = new NewFeedbackClickListener(this);
	}
	
	/**
	 * Cancels any running timer before replacing the reference, so at most one timer started here
	 * runs at a time.
	 */
	void startTimer(long delay){
		cancelTimer();
		timeoutTimer = new MaxDelayCountDownTimer(this,300000L,delay,delay);
		timeoutTimer.start();
	}
	
	private void restoreState(Bundle savedInstanceState){
		noClicked = false;
		if ( savedInstanceState!=null ){
			if ( savedInstanceState.containsKey("onNoClicked") ){
				noClicked = savedInstanceState.getBoolean("onNoClicked");	
			}
		}
	}
	
	/**
	 * Status "4" shows only the close confirmation. "5" shows only the new-conversation group and
	 * returns early so the last line cannot hide it. Any other value, null included, shows the
	 * reply group.
	 */
	private void updateViewState(String status){
		if("4".equals(status)){
			replyGroup.setVisibility(View.GONE);
			closeConfirmationGroup.setVisibility(View.VISIBLE);
		}
		else if("5".equals(status)){
			replyGroup.setVisibility(View.GONE);
			closeConfirmationGroup.setVisibility(View.GONE);
			startNewConversationGroup.setVisibility(View.VISIBLE);
			return;
		}
		else{
			replyGroup.setVisibility(View.VISIBLE);
			closeConfirmationGroup.setVisibility(View.GONE);
		}
		startNewConversationGroup.setVisibility(View.GONE);
	}
	
	private void bindViews(){
		conversationList = (ListView) findViewById(android.R.id.list);
		replyText = (EditText) findViewById(R.id.mobihelp_conversation_reply_text);
		replyGroup = findViewById(R.id.mobihelp_conversation_reply_group);
		startNewConversationGroup = findViewById(R.id.mobihelp_start_new_conversation_group);
		closeConfirmationGroup = findViewById(R.id.mobihelp_conversation_close_confirmation_group);
		
		attachImageView = (ImageView) findViewById(R.id.mobihelp_conversation_attach_image);
		sendImageView = (ImageView) findViewById(R.id.mobihelp_conversation_send_image_view);
		closeYesButton = (Button) findViewById(R.id.mobihelp_conversation_close_yes);
		closeNoButton = (Button) findViewById(R.id.mobihelp_conversation_close_no);
		newConversationButton = (Button) findViewById(R.id.mobihelp_conversation_new);
		
		replyText.setBackgroundResource(0);
		attachImageView.setOnClickListener(attachClickListener);
		sendImageView.setOnClickListener(sendClickListener);
		closeYesButton.setOnClickListener(closeYesClickListener);
		closeNoButton.setOnClickListener(closeNoClickListener);
		newConversationButton.setOnClickListener(newConversationClickListener);

		replyGroup.setVisibility(View.VISIBLE);
		startNewConversationGroup.setVisibility(View.GONE);
		closeConfirmationGroup.setVisibility(View.GONE);
		
		//Hiding attach image controls in case of enhanced privacy mode
		if ( settings.isEnhancedPrivacyModeEnabled() ){
			attachImageView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Whitespace-only text counts as empty: "  " trims to "" and puts an error on the field; a
	 * missing field passes.
	 */
	final boolean validateReplyText(){
		if ( replyText!=null && replyText.getText().toString().trim().isEmpty() ){
			replyText.setError(getResources().getString(R.string.mobihelp_error_note_text_empty));
			return false;
		}
		return true;
	}
	
	final void cancelTimer(){
		if(timeoutTimer != null){
			timeoutTimer.cancel();
		}
	}
	
	@Override
	protected void onMobihelpResult(Context context, Intent intent) {
		// The result arrives as a string extra decoded by RequestHelper; a null result is ignored,
		// and only an unsuccessful one shows the disabled-support message.
		GenericResponse result = (GenericResponse) RequestHelper.getObject(intent.getExtras().getString("MobihelpServiceResult"));
		if ( result!=null ){
			if ( !result.isSuccess() ){
				MobihelpUtils.showSupportDisabledMessage(ConversationActivity.this);
			}
		}
	}
	
	public void onConversationsLoaded(Loader loader,List loadedConversations){
		// The list and set are refilled in place rather than replaced, so the objects given to the
		// adapter's constructor stay the ones being updated.
		conversations.clear();
		conversations.addAll(loadedConversations);
		unreadIds.clear();
		boolean isConversationLoader = (loader instanceof ConversationLoader);
		if ( isConversationLoader ){
			unreadIds.addAll(((ConversationLoader) loader).getUnreadIds());
		}
		conversationAdapter.notifyDataSetChanged();
		// A mark-as-read request is sent after every load, not only the first.
		markAsRead();	
		if ( isConversationLoader ){
			ticket = ((ConversationLoader) loader).getTicket();
			// With no ticket the previous status is kept, so the view state is chosen from the
			// last known status.
			if(ticket != null){
				status = ticket.getStatus();
			}
			if( !noClicked ){
				updateViewState(status);
			}
		}
	}
	
	@Override
	protected String[] getActions() {
		// The base class registers for this action only between onResume and onPause, so
		// suspension replies are handled only while this screen is in front.
		return new String[]{"com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction"};
	}
	
	void markAsRead(){
		MarkAsReadRequest request = new MarkAsReadRequest();
		request.setTicketId(ticketId);
		RequestHelper.sendToService(this, request);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){		
			// Request code 1 is the image pick result; only a local image URI is passed on, with
			// the ticket id, to AttachmentHandlerActivity under request code 111.
			case 1:
				if ( resultCode == RESULT_OK && data!=null ){
					Uri selectedImage = data.getData();
					if ( AttachmentHelper.isLocalUri(selectedImage)){
						Intent attachment = new Intent(this,AttachmentHandlerActivity.class);
						attachment.putExtra("EXTRA_FILE_URI", selectedImage.toString());
						attachment.putExtra("ticket_id", ticketId);
						startActivityForResult(attachment, 111);
					}
					else{
						Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image), Toast.LENGTH_LONG).show();
					}
				}
				else if ( resultCode == RESULT_CANCELED  ){
					//nothing to be done in this case
				}
				else{
					Toast.makeText(this, getString(R.string.mobihelp_error_invalid_image), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreState(savedInstanceState);
		settings = new AppSettings(ConversationActivity.this);
		
		// finish() does not end this method, so the layout is still set up below.
		if(settings.isAccountDisabled()){
			MobihelpUtils.showSupportDisabledMessage(ConversationActivity.this);
			finish();
		}
		
		setContentView(R.layout.mobihelp_activity_conversation);
		MobihelpUtils.setupActionBar(this, 0);
		MobihelpUtils.addPoweredByFooter(this);
		bindViews();
		
        Intent intent = getIntent();
        // All three extras must be present. Otherwise the screen closes, having no ticket to show.
        if ( intent.hasExtra("ticket_id") && intent.hasExtra("ticket_desc") && intent.hasExtra("tickt_time") ){
        	ticketId = intent.getStringExtra("ticket_id");
        	description = intent.getStringExtra("ticket_desc");
        }
        else{
        	Log.d("MOBIHELP", "TicketID " + ticketId + " Received for Processing without necessary Info");
        	finish();
        	return;
        }
        
		imageCache = new ImageCache();
		conversationAdapter = new ConversationAdapter(this, conversations, imageCache, unreadIds);
        conversationList.setAdapter(conversationAdapter);
        
        conversationList.setDivider(null);
        conversationList.setDividerHeight(10);
        Bundle args = new Bundle();
		args.putString("ticket_id", ticketId);
        getSupportLoaderManager().initLoader(1, args , this);
        // Caps the action bar title at 80 characters: a 120-character description becomes its
        // first 80, a 30-character one is kept whole.
        int length = description.length() > 80 ? 80:description.length();
        description = description.substring(0, length);
        getSupportActionBar().setTitle(description);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// The previous ticket is dropped before a new load starts.
		ticket = null;
		return new ConversationLoader(this,args.getString("ticket_id"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( imageCache!=null ){
			// The cache is null if onCreate returned early for missing extras.
			imageCache.evictAll();
		}
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object conversations) {
		onConversationsLoaded(loader, (List) conversations);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Empties the shared list and set and notifies the adapter, so nothing is shown once the
		// loader's data is gone.
		ticket = null;
        conversations.clear();
        unreadIds.clear();
        conversationAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The timer runs only while resumed; onResume restarts it with delay 14000 unless
		// noClicked is set.
		cancelTimer();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!noClicked)
		{
			startTimer(14000L);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored so restoreState can bring noClicked back after the activity is recreated.
		savedInstanceState.putBoolean("onNoClicked", noClicked);
		super.onSaveInstanceState(savedInstanceState);
	}
}
