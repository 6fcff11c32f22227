/*
 * Sends comments for restaurant 101: a sent comment shows a toast and closes the screen, and a
 * failed one keeps it open.
 */
package net.cytalia.android.mobileapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class FeedbackTest extends AppTest {

    private FeedbackActivity feedback() {
        return open(FeedbackActivity.class, new Intent().putExtra("restaurantId", 101));
    }

    @Test
    public void aCommentIsSentAndTheScreenCloses() {
        FeedbackActivity feedback = feedback();
        type(feedback, R.id.editText, "The crust was perfect");
        click(feedback, R.id.button1);
        assertToast("Your comments have been sent!");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void anEmptyCommentIsRefusedAndABlankOneFailsAtTheService() {
        FeedbackActivity feedback = feedback();
        click(feedback, R.id.button1);
        assertToast("Please enter a comment");

        // Spaces pass the screen's own empty check, but the service rejects them and the screen
        // stays open for another try.
        type(feedback, R.id.editText, "   ");
        click(feedback, R.id.button1);
        assertToast("Error sending comment, try again later");
        assertFalse(feedback.isFinishing());
    }
}
