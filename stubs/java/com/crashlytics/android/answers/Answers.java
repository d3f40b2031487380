/*
 * Stand-in for the Answers analytics kit of Fabric's SDK, which no registry serves: it collects
 * nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
