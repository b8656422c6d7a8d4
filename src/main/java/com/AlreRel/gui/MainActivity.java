/*
 * Main screen listing every stored message, with a floating button to create one and a long-press
 * menu to delete, pause or restart one. loadMessages rebuilds the list from the database on
 * create, on resume, after each context action, and on each ACTION_UPDATE_ICONS broadcast received
 * while resumed. A wizard manager can take over interaction: while it is ongoing, item clicks and
 * menus are ignored and the button works only in the CreateNewMessage state. The activity hands
 * its button, list and toolbar to the wizard through the MessagesListView interface.
 */
package com.AlreRel.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.MessageInTime.R;
import com.AlreRel.engine.Engine;
import com.AlreRel.engine.Message;
import com.AlreRel.engine.MessageSendRequestReceiver;
import com.AlreRel.gui.wizard.WizardManager;
import com.AlreRel.gui.wizard.WizardState;

import java.util.List;

public class MainActivity extends AppCompatActivity implements MessagesListAdapter.OnMessageClickListener,
                                                               WizardManager.MessagesListView
{
    /**
     * Registered in onResume and unregistered in onPause, so broadcast-driven refreshes happen
     * only while the activity is in the foreground.
     */
    private final BroadcastReceiver iMessageStateChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            loadMessages();
        }
    };
    @BindView (R.id.fab)
    protected FloatingActionButton iFab;
    @BindView (R.id.toolbar)
    protected Toolbar iToolbar;
    @BindView (R.id.message_list)
    protected RecyclerView iMessagesList;
    @BindView (android.R.id.empty)
    protected View iEmptyTextView;
    private Engine iEngine;
    /**
     * Set by onMessageMenuRequested before the context menu opens, read when the menu is built and
     * when an item is chosen, and cleared after each action.
     */
    private Message iSelectedMessage;
    private WizardManager iWizardManager;

    @Override
    protected void onCreate(@Nullable final Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
	    setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        iToolbar.setTitle(R.string.messages_screen_name);
        setSupportActionBar(iToolbar);
        initializeViews();
        // Must exist before loadMessages, which reads through its database engine; onDestroy
        // closes that database engine.
        iEngine = new Engine(new ContextWrapper(this));
	    iWizardManager = WizardManager.from(new ContextWrapper(this));
        loadMessages();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadMessages();
        registerReceiver(iMessageStateChangedReceiver, new IntentFilter(MessageSendRequestReceiver.ACTION_UPDATE_ICONS));
        // The wizard manager gets this activity, as its MessagesListView, on every resume.
        iWizardManager.loadCurrentStateAndGoIfNeeded(this);
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(iMessageStateChangedReceiver);
	}

	@Override
    protected void onDestroy()
    {
        // Undoes what onCreate set up before the superclass teardown: the context menu
        // registration from initializeViews, the database engine and the wizard manager.
        unregisterForContextMenu(iMessagesList);
        iEngine.closeDbEngine();
        iWizardManager.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu aMenu)
    {
        super.onCreateOptionsMenu(aMenu);
        getMenuInflater().inflate(R.menu.activity_main, aMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem)
    {
        boolean result = true;
        switch (aItem.getItemId())
        {
            case R.id.action_open_about:
            {
                startActivity(new Intent(MainActivity.this, AboutScreen.class));
                break;
            }

            case R.id.action_open_help:
            {
                startActivity(new Intent(MainActivity.this, Help.class));
                break;
            }

            case R.id.action_open_settings:
            {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            }

            default:
            {
                result = super.onOptionsItemSelected(aItem);
            }
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
    {
        super.onCreateContextMenu(aMenu, aView, aMenuInfo);
        // With no selected message nothing is inflated, so the menu gets no header and no items.
        if (iSelectedMessage != null)
        {
            final String msgTitle = iSelectedMessage.getMsgText();
            if (TextUtils.isEmpty(msgTitle))
            {
                aMenu.setHeaderTitle(R.string.messages_context_title_empty);
            }
            else
            {
                aMenu.setHeaderTitle(msgTitle);
            }
            // The menu depends on sending status: scheduled messages get the scheduled menu,
            // disabled ones the disabled menu, and any other status the generic menu.
            @MenuRes
            final int menuResId;
            switch (iSelectedMessage.getSendingStatus())
            {
                case Message.STATE_SCHEDULED:
                {
                    menuResId = R.menu.context_message_scheduled;
                    break;
                }

                case Message.STATE_DISABLED:
                {
                    menuResId = R.menu.context_message_disabled;
                    break;
                }
                default:
                {
                    menuResId = R.menu.context_message_any;
                }
            }
            getMenuInflater().inflate(menuResId, aMenu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        boolean result = true;
        switch (aItem.getItemId())
        {
            case R.id.action_delete:
            {
                // Both the pending alarm and the stored row are removed, then the list is reloaded
                // so the item disappears.
                iEngine.getAlarmEngine().cancelScheduleMessage(iSelectedMessage);
                iEngine.getDbEngine().deleteMessage(iSelectedMessage.getId());
                iSelectedMessage = null;
                loadMessages();
                break;
            }

            case R.id.action_pause:
            {
                // Pause marks the message disabled, cancels its alarm and stores the new status;
                // start below does the reverse by scheduling it again.
                iSelectedMessage.setSendingStatus(Message.STATE_DISABLED);
                iEngine.getAlarmEngine().cancelScheduleMessage(iSelectedMessage);
                iEngine.getDbEngine().updateMessage(iSelectedMessage);
                iSelectedMessage = null;
                loadMessages();
                break;
            }

            case R.id.action_start:
            {
                iSelectedMessage.setSendingStatus(Message.STATE_SCHEDULED);
                iEngine.getAlarmEngine().scheduleMessage(iSelectedMessage);
                iEngine.getDbEngine().updateMessage(iSelectedMessage);
                iSelectedMessage = null;
                loadMessages();
                break;
            }

            default:
            {
                result = super.onContextItemSelected(aItem);
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {

		// Back first steps the wizard back; the normal back behaviour runs only when the wizard
		// cannot go back.
		if (!iWizardManager.goPreviousStateIfPossible(this))
		{
			super.onBackPressed();
		}
    }

    private void initializeViews()
    {
        registerForContextMenu(iMessagesList);
        iMessagesList.addItemDecoration(new DividerItemDecoration(MainActivity.this, DividerItemDecoration.VERTICAL));
    }

    private void loadMessages()
    {
        final List<Message> messages = iEngine.getDbEngine().getAllMessagesList();
        // A new adapter is built on every load, with this activity as the receiver of its click
        // callbacks.
        iMessagesList.setAdapter(new MessagesListAdapter(messages, MainActivity.this));
        final boolean isEmpty = messages.isEmpty();

        // Set the emptyView visibility
        iMessagesList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        iEmptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @OnClick (R.id.fab)
    protected void createNewMessage()
    {
		// Creation is allowed when no wizard runs, or when the wizard is at its CreateNewMessage
		// step.
		if (!iWizardManager.isWizardOngoing() ||
		     iWizardManager.getCurrentState() == WizardState.CreateNewMessage)
	    {
		    startActivity(MessageActivity.createIntent());
	    }
    }

    @Override
    public void onMessageItemClicked(long aMessageId)
    {
		if (!iWizardManager.isWizardOngoing())
		{
			// Opening a message is blocked while a wizard is ongoing.
			startActivity(MessageActivity.createIntent(aMessageId));
		}
    }

    @Override
    public void onMessageMenuRequested(long aMessageId)
    {
		if (!iWizardManager.isWizardOngoing())
		{
			// The message is fetched by id from the database, so the menu and its actions work on
			// the stored record.
			iSelectedMessage = iEngine.getDbEngine().getMessage(aMessageId);
			iMessagesList.showContextMenu();
		}
    }

	@NonNull
	@Override
	public FloatingActionButton viewToCreateNewMessage() {
		return iFab;
	}

	@NonNull
	@Override
	public RecyclerView viewOfScheduledMessagesList() {
		return iMessagesList;
	}

	@Nullable
	@Override
	public View anyView() {
		return iToolbar;
	}
}
