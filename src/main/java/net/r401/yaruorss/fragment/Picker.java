/*
 * Implemented by each host activity so BaseFragment can obtain the MainActivity when attached.
 */
package net.r401.yaruorss.fragment;

import net.r401.yaruorss.MainActivity;

public interface Picker {

    MainActivity getMainActivity();
}
