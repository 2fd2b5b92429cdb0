/*
 * Decorator variant whose decorate returns the body unchanged, with no header, styling or
 * sanitizing.
 */
package net.r401.android.UserAgent.worker;

public class NoDecorator extends Decorator {

    @Override
    public final String decorate(String body) {
        return body;
    }
}
