/*
 * The activity that every Router intent starts; it adds nothing to Activity.
 */
package com.galvotor.activities

import android.app.Activity

class MainActivity : Activity()
