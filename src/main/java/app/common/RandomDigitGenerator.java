/*
 * Produces random decimal digits that never repeat the previous one, drawing a new digit each time
 * a ResultCallback result arrives.
 */
package app.common;

import java.security.SecureRandom;

import callback.ResultCallback;

public class RandomDigitGenerator implements ResultCallback {

    private int lastDigit;

    // Returns a random digit that differs from the previous one.
    private String nextDigit() {
        // If SecureRandom cannot be obtained, the draw stays 0.
        int digit = 0;
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            digit = random.nextInt(10);
        } catch (Exception e) {
        }
        // A repeat is bumped to the next digit with wrap-around. For example, a last digit of 9
        // and a draw of 9 gives 0. Since lastDigit starts at 0, a first draw of 0 becomes 1.
        if (digit == lastDigit) {
            digit = (digit + 1) % 10;
        }
        this.lastDigit = digit;
        return String.valueOf(digit);
    }

    @Override
    public void onResult(int statusCode, String resultMessage, String aesChainKey) {
        // Only updates lastDigit. The status, message and key arguments and the returned string
        // are not used here.
        nextDigit();
    }

}
