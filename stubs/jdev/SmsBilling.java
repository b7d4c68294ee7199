package jdev;

/**
 * Stand-in for the SMS billing service, which cannot be reached here. It never takes a payment:
 * every purchase answers unpaid, unless a test has called setPaid itself.
 */
public final class SmsBilling {
    private static boolean paid;

    private SmsBilling() {
    }

    // for tests only: what the next purchases answer
    public static void setPaid(boolean value) {
        paid = value;
    }

    // sends the purchase message of a product; true only when it is paid
    static boolean send(int product, String code, int count) {
        return paid;
    }
}
