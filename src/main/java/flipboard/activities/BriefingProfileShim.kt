/*
 * Forwards to another screen and finishes at once. A page_type of 1 opens the connected-accounts
 * page through GenericFragmentActivity, while any other value, including a missing extra read as
 * 0, opens ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.core.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent:Intent;
        if(getIntent().getIntExtra("page_type",0)== PAGE_TYPE_CONNECTED_ACCOUNTS) {
            val title:String = resources.getString(R.string.connected_accounts);
            intent = GenericFragmentActivity.createIntent(this,title,2,"briefing");
        } else {
            intent = Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent);
        // Finishing here keeps the shim off the back stack.
        finish();
    }

    companion object {
        const val PAGE_TYPE_CONNECTED_ACCOUNTS = 1
    }
}
