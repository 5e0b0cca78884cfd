package com.game.helper;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Requests the in-app review dialog from Google Play. init must supply the activity before rate is
 * called.
 */
public class RateHelper
{
    private static Activity _activity = null;

    public static void init(Activity activity) {
        _activity = activity;
    }

    public static void rate()
    {
        // A new manager is made for each call. It is final because both listeners below use it.
        final ReviewManager manager = ReviewManagerFactory.create(_activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // We got the ReviewInfo object
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    System.out.println("RateHelper success");

                    Task<Void> flow = manager.launchReviewFlow(_activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                                   @Override
                                                   public void onComplete(Task<Void> task) {
                                                       // The flow has finished. The API does not indicate whether the user
                                                       // reviewed or not, or even whether the review dialog was shown. Thus, no
                                                       // matter the result, we continue our app flow.

                                                       System.out.println("RateHelper flow");
                                                   }
                                               }
                    );

                } else {
                    // There was some problem, continue regardless of the result.
                    System.out.println("RateHelper fail");
                }
            }
        });
    }
}
