/*
 * Records a user's spam report and runs its follow-up work on a background task. markSpam stores
 * the caller's context on the singleton and starts a MarkSpamTask. The task's background step
 * writes the item through SpamDatabase. Its completion step then uses the shared context to show a
 * toast, flag a spam sync, send the report to the community and re-initialize blocking. The task
 * reads the context field when it runs, not when it is created.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class SpamReporter
{
  private Context context;

  private static SpamReporter instance;

  private boolean showSuccessMessage = true;

  private SpamReporter()
  {

  }

  public static SpamReporter getInstance()
  {
    if ( null == instance )
    {
      instance = new SpamReporter();
    }
    return instance;
  }

  /**
   * The context is stored on the shared instance before the task starts, so a second call before
   * the first task finishes replaces the context both tasks will use.
   */
  public void markSpam ( Context context, SpamItem spam )
  {
    DebugLog.log( "markSpam num->" + spam.getSpamNumber() + " Name->" + spam.getSpamTitle() );
    this.context = context;
    executeMarkSpamTask( spam );
  }

  private void executeMarkSpamTask ( SpamItem spam )
  {
    MarkSpamTask markSpamTask = new MarkSpamTask( spam );
    markSpamTask.execute2();
  }

  public class MarkSpamTask extends BackgroundTask<Void, Void, Boolean>
  {
    boolean succeeded = true;
    SpamItem spam;
    public MarkSpamTask ( SpamItem spam )
    {
      this.spam = spam;
    }

    @Override
    protected void onPreExecute2 ()
    {
      super.onPreExecute2();
      DebugLog.log( "MarkSpamTask onPreExecute" );
    }

    @Override
    protected Boolean doInBackground2 ( Void... params )
    {
      // succeeded starts true, and any exception from the database write turns it false, so the
      // task's result is false exactly when markSpam threw.
      try
      {
        DebugLog.log( "MarkSpamTask doInBackground" );
        SpamDatabase.markSpam( context, spam );
      }
      catch ( Exception e1 )
      {
        succeeded = false;
      }
      return succeeded;
    }

    @Override
    protected void onPostExecute2 ( Boolean result )
    {
     // With no context the whole completion step is skipped, including the superclass call and the
     // blocking re-initialization.
     if(context != null){
      super.onPostExecute2( result );
      DebugLog.log( "MarkSpamTask onPostExecute" );
      if ( result && showSuccessMessage )
      {
        VBlockerUtils.showToast( context, context.getResources().getString( R.string.report_success_msg ) );
      }
      DebugLog.log( "MarkSpamTask result->" + result );
      // The sync-needed flag is saved before the community report is started, so the pending sync
      // is recorded even if that report does not finish.
      if ( result )
      {
    	  PreferenceStore.setSpamSyncNeeded(context, true);
	      SpamSyncManager.getInstance().reportSpamToCommunity( BlockerApplication.getAppContext(), true );
      }
      
      BlockingManager.getInstance().initialize( context, 6 );
     }
    }
  }
}
