/*
 * Rewrites the saved in-ride alert tone preference after an update, mapping each of four bell tone
 * values to the same name with an _old suffix.
 */
package com.callelia.cycliqpluskaroo.update.post.actions

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.callelia.cycliqpluskaroo.R
import com.callelia.cycliqpluskaroo.update.post.PostUpdateContext

class KarooBellUpdateAction : IPreInitPostUpdateAction
{
    override fun execute(context: PostUpdateContext)
    {
        val sp = PreferenceManager.getDefaultSharedPreferences( context.context )
        val keys = listOf( context.context.getString( R.string.preference_in_ride_alert_tone ) )

        // Keys with no stored string are skipped.
        keys.forEach { key ->
            val value = sp.getString( key , null ) ?: return@forEach

            // Any other value is left unchanged; for example, press_bell becomes press_bell_old,
            // but press_bell_old stays as it is.
            when ( value )
            {
                "karoo_bell" -> sp.edit { putString( key , "karoo_bell_old" ) }
                "press_bell" -> sp.edit { putString( key , "press_bell_old" ) }
                "hold_short_single_bell" -> sp.edit { putString( key , "hold_short_single_bell_old" ) }
                "hold_continuous_bell" -> sp.edit { putString( key , "hold_continuous_bell_old" ) }
            }
        }
    }
}
