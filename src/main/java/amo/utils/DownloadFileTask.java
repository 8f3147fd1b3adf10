/*
 * Downloads a URL into the app's Castie/Downloads folder on an AsyncTask background thread and
 * shows a custom progress notification while it runs. doInBackground calls download once. Unless
 * the status code is 400, 403 or 404, it then retries up to two more times with a five-second
 * pause between tries. Every attempt reuses one notification id and the same target path, so a
 * partial file can be resumed with an HTTP Range request. download builds the file name from the
 * URL, streams the body in 4 KB chunks and reports success, error text and status code in a
 * CastieDFT.
 */
package amo.utils;

import amo.castie.dlna.upnp.R;
import amo.castie.dlna.upnp.file_activity;
import amo.castie.torrents.utils.ThreadUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

/**
 * The optional second parameter replaces the name taken from the URL only when that name is
 * shorter than 10 characters and the given name is longer than 10. The task's result is "Success"
 * or a string starting with "Error".
 */
@SuppressWarnings("unused")
/** Downloads a file with a progress notification.
 *  @param param[0] 	(required)	url
 *  @param param[1] 	(optional)	filename
 *  */
public class DownloadFileTask extends AsyncTask<String, Void, String>  {

    /**
     * Held weakly, so the task does not keep the Context alive on its own. doInBackground reads it
     * once and passes it down, while the error toast reads it again and may get null.
     */
    private WeakReference<Context> contextRef;

    /**
     * filePath and fileName are set by download and read afterwards by doInBackground's cleanup
     * and by the UI-thread toasts.
     */
    private String filePath = "", fileName = "", logTag = "CastieDL";
    private boolean verbose = true;
    /**
     * Zero means "not yet chosen". The first attempt picks a random id, and later attempts reuse
     * it so they update the same notification.
     */
    private int notificationId = 0;
    /**
     * Set before the first retry. Once true, doInBackground no longer deletes the partial file,
     * which keeps it available for a later resume.
     */
    private boolean retrying = false;
    private String url = "";


    public DownloadFileTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {

    }


    @Override
    protected String doInBackground(String... param) {

        // The context is read once for all attempts and may be null if it has already been
        // collected.
        Context context = contextRef.get();

        url = param[0];
        String manualOutfile = "";

        // A missing second parameter throws ArrayIndexOutOfBoundsException, which is swallowed
        // here, leaving the name empty.
        try {
            manualOutfile = param[1];
        } catch(Exception e) {}

        CastieDFT returnValue = download(url, manualOutfile, 0, context);

        String realError = returnValue.getError();

        if(!returnValue.getSuccess()) {
            Log.i(logTag, "Retry after non-success..." + url);
        } else {
            return realError;
        }

        int maxRetries = 3;

        // The first call passes attempt 0 and retries pass 2 and 3, so there are at most three
        // downloads in all.
        int i = 2;
        while (i <= maxRetries) {
            Log.i(logTag, "Retry: " + Integer.toString(i));

            int statusCode = returnValue.getCode();

            // These codes end the retries at once because the same request would fail again.
            // download itself flags only 400 and 404 as errors.
            if (statusCode == 404 || statusCode == 400 || statusCode == 403) {
                realError = returnValue.getError();
                break;
            }

            try {
                Thread.sleep(5000);
            } catch (Exception e) {
            }

            // Failed retries leave realError holding the first attempt's error, unless a later
            // attempt breaks out on one of the codes above.
            retrying = true;
            returnValue = download(url, manualOutfile, i, context);

            if (returnValue.getError().equals("Success")) {
                return "Success";
            }

            i++;
        }


        //Take away at end of attempts if not successful
        if (realError.startsWith("Error") && !retrying) {
            try {
                File dlFile = new File(filePath);

                if (dlFile.exists()) {
                    dlFile.delete();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return realError;

    }


    @Override
    protected void onPostExecute(String valuesFromDownload) {

        // On success, download already made this same curDownloads call, so here it covers only
        // the failed outcomes.
        if (valuesFromDownload.startsWith("Error")) {
            Utils.curDownloads(false, false, true, false);
        }

    }


    /**
     * Uses decimal units. For 1,500, exp = floor(log 1500 / log 1000) = 1, giving "1.5 kB". For
     * 2,500,000, exp = 2, giving "2.5 MB". Sizes under 1,000 skip the logarithm, so exp is never 0
     * when indexing "kMGTPE".
     */
    private static String formatSize(long size) {
        if(size < 1000) {
            return size + " bytes";
        }

        int exp = (int) (Math.log(size) / Math.log(1000));
        return String.format("%.1f %sB", (double)size / Math.pow(1000,  exp), ("" + "kMGTPE".charAt(exp-1)));
    }


    /**
     * Downloads a file from Internet through http, with a status notification
     * @param url - the link to download
     * @param manualOutfile - do you want to name it manually?
     * @param attempt - number of attempts thus far
     * @param context - context of activity
     * @return the result of the download
     */
    private CastieDFT download(String url, String manualOutfile, int attempt, Context  context) {

        InputStream input = null;
        FileOutputStream output = null;

        String fileTitle = "";
        CastieDFT dft = new CastieDFT(url, 3);
        dft.setAttempt(attempt);

        try {
            int lastSlashIndex = url.lastIndexOf("/");

            Log.i(logTag, "U: " + url);

            fileTitle = url.substring(lastSlashIndex + 1);
            Log.i(logTag, "T: " + fileTitle);

            if(fileTitle.contains("?")) {
                int qIndex = fileTitle.indexOf("?");

                if (qIndex >= 0)  {
                    fileTitle = fileTitle.substring(0, qIndex);
                    Log.i(logTag, fileTitle);
                }
            }



        } catch (Exception e1) {
        }

        if(!manualOutfile.equals(""))
            Log.i(logTag, manualOutfile);


        fileTitle = fileTitle.replace("|","");
        fileTitle = fileTitle.replace("\\","");
        fileTitle = fileTitle.replace("?","");
        fileTitle = fileTitle.replace("*","");
        fileTitle = fileTitle.replace("<","");
        fileTitle = fileTitle.replace("\"","");
        fileTitle = fileTitle.replace(":","");
        fileTitle = fileTitle.replace(">","");

        // A segment without a dot falls back to the whole URL. Its slashes are stripped further
        // down.
        if(!fileTitle.contains(".")) {
            fileTitle = url;
        }

        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "castie_media_pb_channel");

        // Once the file is fully written, later failures still count as success
        boolean fileWritten = false;
        boolean completionCounted = false;

        try {
            Utils.createFolders(context);

            String dirBase = Utils.getFilesDirString(context) + "/Castie/Downloads";

            String ext = "." + Utils.getMimeExt(fileTitle);

            // Underscores become spaces. The extension text is then removed, so if getMimeExt
            // yields mp3, "my_song.mp3" becomes "my song" and ext is ".mp3".
            fileName = fileTitle.replace("_", " ");

            if (fileName.length() < 10)
                if (manualOutfile.length() > 10)
                    fileName = manualOutfile;

            fileName = fileName.replace(ext, "");
            if (fileName.endsWith(".")) {
                fileName = fileName.substring(0, fileName.length() - 1);
            }

            fileName = fileName.replace("/", "").replace("\\", "");

            Log.i(logTag, "MT: " + fileName + ext);

            filePath = dirBase + "/" + fileName + ext;

            File tmpFile = new File(filePath);

            // Comparing canonical paths rejects names that resolve outside the downloads folder.
            // The IOException lands in the catch block, which posts the failure notification.
            File parentDir = tmpFile.getCanonicalFile().getParentFile();
            if (parentDir == null || !parentDir.equals(new File(dirBase).getCanonicalFile())) {
                throw new IOException("Invalid file name: " + fileName + ext);
            }

            URL wUrl = new URL(url);

            URLConnection connection = wUrl.openConnection();

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");


            long fileSize = 0;

            boolean resuming = false;


            // Only an existing file larger than 512 bytes is resumed. Smaller leftovers are
            // overwritten from the start.
            if (tmpFile.exists()) {
                if (tmpFile.length() > 512) {
                    fileSize = tmpFile.length();
                    connection.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-");
                    Log.i(logTag, "Resuming from..." + Long.toString(fileSize));
                    resuming = true;
                }
            }

            connection.setRequestProperty("Accept", "*/*");

            connection.connect();


            long length = connection.getContentLength();


            // The cast throws for non-HTTP URLs. The catch block then reports the failure.
            int statusCode = ((HttpURLConnection) connection).getResponseCode();

            Log.v(logTag, "length= " + length + " status=" + statusCode + " r: " + resuming);

            boolean error = false;
            String errorReason = "";

            if (statusCode == 400) {
                error = true;
                errorReason = "Bad Request";
            } else if (statusCode == 404) {
                error = true;
                errorReason = "File Not Found";
            }


            // Responses under 512 bytes are treated as missing files. -1, an untold length, is not.
            if (length >= 0 && length < 512) {
                error = true;
                errorReason = "File Not Found";
            }

            if (!error) {

                input = connection.getInputStream();

                // A server that ignores the Range answers 200 with the whole file, which rewrites it.
                if (statusCode != 206)
                    fileSize = 0;

                // Appends only when a 206 answer continues an existing file. Otherwise the file is
                // truncated and rewritten.
                if (fileSize != 0)
                    output = new FileOutputStream(filePath, true);
                else
                    output = new FileOutputStream(filePath);


                byte data[] = new byte[4096];
                long total = fileSize;
                int count = 0;

                // A 206 Content-Length counts only the remaining bytes. For example, with
                // 3,000,000 bytes on disk and 7,000,000 sent, length becomes 10,000,000 and
                // progress starts at 30%.
                if (fileSize > 0)
                    length = length + fileSize;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.custom_pbarnote);

                notificationView.setProgressBar(R.id.progressBar, 100, 0, false);

                notificationView.setTextViewText(R.id.totals, Integer.toString(0) + "% - " + formatSize(total) + " / " + formatSize(length));

                Log.i(logTag, "MT2: " + fileName);

                notificationView.setTextViewText(R.id.dlTitle, fileName.replace(ext, "").replace(".", " ") + ext);

                // prevPercent limits full notification updates to changes in the whole percent.
                // blank flips on every read so that the indeterminate refresh below runs on every
                // second chunk.
                int prevPercent = 0;
                boolean blank = false;

                builder.setCustomContentView(notificationView);
                builder.setPriority(Notification.PRIORITY_DEFAULT);

                builder.setLights(Color.BLUE, 750, 30000);
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.castie_device_48_w);
                builder.setContentTitle("Castie");


                builder.setColor(ContextCompat.getColor(context, R.color.holocyan2));

                builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, file_activity.class), 0));
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);

                Notification notification = builder.build();

                long attemptTotal = 0;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                notificationManager.notify(notificationId, notification);

                while ((count = input.read(data)) != -1) {

                    total += count;
                    attemptTotal += count;

                    int percent = (int) ((double) total / length * 100.0);

                    blank = !blank;


                    // Because percent is an int, percent % .5 is always 0, so the update fires
                    // whenever the whole percent changes.
                    if (percent % .5 == 0 && prevPercent != percent) {

                        prevPercent = percent;

                        Log.v(logTag, "total=" + percent + "% : " + Long.toString(total) + " / " + Long.toString(length) + " " + Integer.toString(notificationId));


                        if (percent == 25 ||
                                percent == 50 ||
                                percent == 98 ||
                                percent == 99 ||
                                percent == 100) {
                            builder.setTicker(fileName + " " + Integer.toString(percent) + "% - " + formatSize(total) + " / " + formatSize(length));
                        } else {
                            builder.setTicker(fileName + " " + Integer.toString(percent) + "% - " + formatSize(total) + " / " + formatSize(length));
                        }

                        notificationView.setProgressBar(R.id.progressBar, 100, percent, false);
                        notificationView.setTextViewText(R.id.totals, Integer.toString(percent) + "% - " + formatSize(total) + " / " + formatSize(length));

                        builder.setCustomContentView(notificationView);

                        notification = builder.build();
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                        notificationManager.notify(notificationId, notification);


                    } else if (total < 1000000) {
                        if (!blank) {
                            builder.setTicker(null);

                            notificationView.setProgressBar(R.id.progressBar, 100, prevPercent, true);
                            notificationView.setTextViewText(R.id.totals, Integer.toString(prevPercent) + "% - " + formatSize(total) + " / " + formatSize(length));

                            builder.setCustomContentView(notificationView);

                            notification = builder.build();
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                            notificationManager.notify(notificationId, notification);
                        }

                    }


                    // Each chunk is written after the notification logic, using count, so a short
                    // final read writes only the bytes actually received.
                    output.write(data, 0, count);
                }

                try {
                    input.close();
                } catch (Exception e) {
                }
                try {
                    output.close();
                } catch (Exception e) {
                }

                fileWritten = true;

                // completionCounted is set right after these calls, so the catch block does not run
                // them a second time.
                Utils.subtractAndSaveDL();
                Utils.curDownloads(false, false, true, false);

                completionCounted = true;

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // This counter is updated on the UI thread, apart from the download
                            // flow, and any failure is ignored.
                            SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            int downloadForReview = dSharedPref.getInt("downloads", 0);

                            SharedPreferences.Editor dEditPref = dSharedPref.edit();
                            dEditPref.putInt("downloads", (downloadForReview + 1));

                            dEditPref.commit();
                        } catch (Exception e) {
                        }
                    }
                });


                Log.v(logTag, "Completed: " + Long.toString(length) + " bytes a: " + attemptTotal);


                notificationView.setProgressBar(R.id.progressBar, 100, prevPercent, false);
                notificationView.setTextViewText(R.id.dlTitle, fileName);
                // The final view shows the expected total length rather than the bytes read in
                // this attempt.
                notificationView.setTextViewText(R.id.totals, "Done: " + formatSize(length) + " on " + new Date().toLocaleString());
                builder.setTicker("Completed: " + fileName);

                builder.setCustomContentView(notificationView);

                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.castie_device_48_w);
                // The notification is built here and posted later from the UI thread under the
                // same id, replacing the progress view.
                final Notification notificationFinal = builder.build();
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (verbose)
                            Log.i(logTag, "Completed DL, sending notification. ");

                        try {

                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.notify(notificationId, notificationFinal);
                        } catch (Exception e) {

                        }

                    }
                });


                dft.setError("Success");
                dft.setSuccess(true);
                dft.setCode(200);

                return dft;

            } else {

                // Reached for status 400, 404 or a body declared shorter than 512 bytes. The
                // status code goes back to doInBackground to decide on retries.
                final String errorCopy = errorReason;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Utils.sendToast(contextRef.get(), "Error: " + Long.toString(statusCode) + " - " + errorCopy + "\n" + filePath, Toast.LENGTH_LONG);
                        } catch (Exception e) {

                        }
                    }
                });

                Log.v(logTag, "Error: " + Long.toString(statusCode) + " - " + errorReason);

                dft.setError("Error: " + errorReason);
                dft.setCode(statusCode);
                return dft;

            }

        } catch (Exception e) {

            e.printStackTrace();

            try {
                if (input != null)
                    input.close();
            } catch (Exception e2) {
            }
            try {
                if (output != null)
                    output.close();
            } catch (Exception e2) {
            }

            // Any exception after the file was fully written still counts as a success. The
            // download counters run here only if the normal path had not reached them.
            if (fileWritten) {
                Log.i(logTag, "ICerr");

                if (!completionCounted) {
                    Utils.subtractAndSaveDL();
                    Utils.curDownloads(false, false, true, false);
                }


                dft.setError("Success");
                dft.setSuccess(true);
                dft.setCode(200);

                return dft;
            }


            String message = "";

            if (e.getMessage() != null)
                message = e.getMessage();


            // The progress notification is replaced by a fixed failure message under the same id,
            // while the exception text appears only in the log and the toast.
            RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.custom_pbarnote);
            notificationView.setProgressBar(R.id.progressBar, 100, 0, false);
            notificationView.setTextViewText(R.id.dlTitle, fileName);
            notificationView.setTextViewText(R.id.totals, "There was an error downloading.  Please try again later.");
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.castie_device_48_w);

            builder.setCustomContentView(notificationView);
            final Notification notificationFinal = builder.build();
            final String messageCopy = message;

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (verbose)
                        Log.i(logTag, "Failed: " + messageCopy);

                    try {
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notificationFinal);
                    } catch (Exception e) {
                    }

                    if (filePath != "")
                        try {
                            Utils.sendToast(contextRef.get(), "Download failed for: " + filePath + "\n" + messageCopy, Toast.LENGTH_LONG);
                        } catch (Exception e) {
                        }
                }
            });

            if (verbose)
                e.printStackTrace();


            // doInBackground and onPostExecute rely on the "Error" prefix to tell failure from
            // success.
            if (message != "") {
                dft.setError("Error: " + message);
            } else {
                dft.setError("Error: Unknown");
            }

            return dft;


        }


    }



}
