/*
 * Supplies random delays in milliseconds and a fixed step count, used to pace simulated loading
 * progress.
 */
package uy.ub.agesic.fd.utils;

import java.util.Random;

public class OtherUtils {

    public static final int NUM_ITERATIONS = 100;

    private Random random = new Random();

    /**
     * x falls in [0.10, 0.50), rounded to two decimals, e.g. 0.537 becomes 0.54.
     */
    public static final double randomNumber() {
        Double min = 0.10;
        Double max = 0.50;
        double x = (Math.random() * (max - min)) + min;
        return Math.round(x * 100) / 100.00;
    }

    public final int waitTime() {
        // nextInt(3000) yields 0 to 2999, so the result is 2000 to 4999 ms.
        return random.nextInt(3000) + 2000;
    }

    public final int pauseTime() {
        // Ranges from 20 to 49 ms.
        return random.nextInt(30) + 20;
    }

}
