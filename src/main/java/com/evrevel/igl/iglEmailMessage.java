/*
 * Collects the parts of an email and hands them to a mail app through an Android send intent.
 * Callers fill the recipient, CC and BCC lists, the subject and the body, then call SendMessage,
 * which turns that state into an ACTION_SEND intent. SendMessage looks for an app that can handle
 * the intent and whose package or activity name contains "mail". It pins the intent to that app
 * and starts it through a chooser. The static activity is shared by every message and must be set
 * before any send.
 */
package com.evrevel.igl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Html;

import com.evrevel.dawn.R;

import java.util.ArrayList;
import java.util.List;

public class iglEmailMessage {
	private ArrayList<String> m_recipients;
	private ArrayList<String> m_CC;
	private ArrayList<String> m_BCC;
	private String m_subject;
	private String m_message;
	private boolean m_bHtml;
	
	/**
	 * SendMessage uses this activity for resources, the package manager and startActivity, so
	 * SetActivity has to run before the first send.
	 */
	private static Activity s_activity;
	
	public static void SetActivity( Activity activity ) {
		s_activity = activity;
	}
	
	public iglEmailMessage() {
		m_recipients = new ArrayList<String>();
		m_CC = new ArrayList<String>();
		m_BCC =  new ArrayList<String>();
		
		m_subject = "";
		m_message = "";
		m_bHtml = false;
	}

	public void AddRecipient( String to ) {
		m_recipients.add( to );
	}

	/**
	 * Set* methods drop every earlier address in the list and leave exactly one.
	 */
	public void SetRecipient( String to ) {
		m_recipients.clear();
		m_recipients.add( to );
	}

	public void ClearRecipients() {
		m_recipients.clear();
	}

	public void AddCC( String cc ) {
		m_CC.add( cc );
	}

	public void SetCC( String cc ) {
		m_CC.clear();
		m_CC.add( cc );
	}

	public void ClearCCs() {
		m_CC.clear();
	}

	public void AddBCC( String bcc ) {
		m_BCC.add( bcc );
	}

	public void SetBCC( String bcc ) {
		m_BCC.clear();
		m_BCC.add( bcc );
	}

	public void ClearBCCs() {
		m_BCC.clear();
	}

	public void SetSubject( String subject ) {
		this.m_subject = subject;
	}

	public void SetMessage( boolean html, String message ) {
		this.m_message = message;
		this.m_bHtml = html;
	}
	
	public void SendMessage() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // An empty list adds no extra at all, so a message with no CCs carries no EXTRA_CC key.
        if( !m_recipients.isEmpty() )
        	emailIntent.putExtra( Intent.EXTRA_EMAIL, m_recipients.toArray( new String[m_recipients.size()] ) );
        
        if( !m_CC.isEmpty() )
        	emailIntent.putExtra( Intent.EXTRA_CC, m_CC.toArray( new String[m_CC.size()] ) );
        
        if( !m_BCC.isEmpty() )
        	emailIntent.putExtra( Intent.EXTRA_BCC, m_BCC.toArray( new String[m_BCC.size()] ) );
        
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, m_subject );
        emailIntent.setType( m_bHtml == true ? "text/html" : "text/plain" );
        // For HTML bodies, Html.fromHtml turns the markup into styled text, and the MIME type
        // above is set to match.
        emailIntent.putExtra( Intent.EXTRA_TEXT, m_bHtml == true ? (CharSequence) Html.fromHtml( m_message ) : (CharSequence) m_message );
        
        try {
            String title = (String) s_activity.getResources().getText( R.string.email_chooser_title );
            String sPkg = "mail";
            
            final List<ResolveInfo> emailApps = s_activity.getPackageManager().queryIntentActivities( emailIntent, 0 );
            
            // With no capable activity the method does nothing. Otherwise the first match, checked
            // case-insensitively against the package or the activity class name, becomes the only
            // target of the intent.
            if( !emailApps.isEmpty() ) {
            	boolean found = false;
                for( final ResolveInfo resInfo : emailApps ) {
                    if( resInfo.activityInfo.packageName.toLowerCase().contains( sPkg ) ||
                        resInfo.activityInfo.name.toLowerCase().contains( sPkg ) ) {
                        emailIntent.setPackage( resInfo.activityInfo.packageName );
                        found = true;
                        break;
                    }
                }

                // If no handler's names contain "mail", the send is dropped silently and no
                // chooser is shown.
                if( !found ) {
                	return;
                }
                
                s_activity.startActivity( Intent.createChooser( emailIntent, title ) );
            }
        }
        catch( ActivityNotFoundException ex ) {
        	// No activity can handle the intent; nothing is sent
        }
	}
}
