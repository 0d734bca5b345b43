/*
 * Sends a user's feedback text in the background as a one-field request through HttpHelper and
 * reports the outcome to a listener on the main thread. doInBackground returns the response
 * string, and onPostExecute hands it to onResult. A non-empty response counts as success; an empty
 * response, or any exception (which turns into null), counts as failure.
 */
package com.renlario.download;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class FeedbackTask extends AsyncTask
{
    public interface FeedbackListener
    {
        public void onFeedbackSent();

        public void onFeedbackFailed();
    }

    private Context context;
    private FeedbackListener listener;
    private String feedbackText;

    @Override
    protected Object doInBackground(Object[] params){
        return sendFeedback(params);
    }

    @Override
    protected void onPostExecute(Object o){
        onResult((String)o);
    }

    public FeedbackTask(Context context, FeedbackListener listener, String feedbackText)
    {
        this.context = context;
        this.listener = listener;
        this.feedbackText = feedbackText;
    }

    protected String sendFeedback(Object... params)
    {
        try
        {
            Map<String,String> req = new HashMap<>();
            req.put(ResourceHelper.getString(context, R.string.string_feedback_t), feedbackText);
            // The request map holds only the feedback text, under a key read from resources, and
            // the target address also comes from resources.
            return HttpHelper.sendRequest(ResourceHelper.getString(context, R.string.ayrovo_feedback_url_string), req);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    protected void onResult(String result)
    {
        if(result != null && result.length() > 0)
            listener.onFeedbackSent();
        else
            listener.onFeedbackFailed();

        super.onPostExecute(result);
    }
}
