package com.pelbetra.hananattaki;

	/**
	 * Lookup listener bound to one item. Results are forwarded to the outer class together with
	 * that item.
	 */
	final class Audioplayer_1607179882_0c667ad2ee$16 implements TrackLookup.LookupListener
	{

		final Audioplayer_1607179882_0c667ad2ee this$0;
		final AudioItem val$item;

		@Override
		public final void onError(String s, int i)
		{
			// Only the error codes -3 and -1 keep their message
			if (i == -3 || i == -1)
			{
				// Any other error code leaves lookupError at its earlier value.
				this$0.lookupError = s;
			}
		}

		@Override
		public final void onResult(LookupResult lookupresult)
		{
			Audioplayer_1607179882_0c667ad2ee.access$3300(this$0, val$item, lookupresult);
		}

		Audioplayer_1607179882_0c667ad2ee$16(Audioplayer_1607179882_0c667ad2ee audioplayer, AudioItem audioitem)
		{
			this$0 = audioplayer;
			val$item = audioitem;
		}
	}
