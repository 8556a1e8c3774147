/*
 * Starts MainActivity with one seeded question and checks that the author and the question text
 * appear among the window's texts.
 */
package com.lanranex.photoquestion;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheNewestQuestions() {
        question(OTHER, "q1", "Ann", "What flower is this?", 1500000000000L);
        MainActivity main = startMain();
        String shown = texts(main.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Ann") && shown.contains("What flower is this?"));
    }
}
