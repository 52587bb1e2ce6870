package com.pelbetra.hananattaki;

import android.widget.Toast;

	final class Audioplayer_1607179882_0c667ad2ee$19
		implements Runnable
	{

		final Audioplayer_1607179882_0c667ad2ee this$0;

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// 1 is the value of Toast.LENGTH_LONG. The track fields and trackInfoReady are left
			// unchanged.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}

		Audioplayer_1607179882_0c667ad2ee$19(Audioplayer_1607179882_0c667ad2ee audioplayer)
		{
			this$0 = audioplayer;
		}
	}
