/*
 * Merge shim, branch "settings" only: issue #7 writes the real activities.main.MainActivity in
 * src/main/java, whose copy replaces this one when the sources are staged. UpdateActivity names it
 * as an Intent target. Delete at the merge.
 */
package com.callelia.cycliqpluskaroo.activities.main;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
