/*
 * Main activity whose behaviour comes entirely from UnitySdkActivity; it adds nothing of its own.
 */
package com.torbenix.m2;

import com.torbenix.unitysdk.UnitySdkActivity;

public class MainActivity extends UnitySdkActivity {
}
