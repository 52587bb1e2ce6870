package com.pelbetra.hananattaki;

	final class Audioplayer_1607179882_0c667ad2ee$18
		implements Runnable
	{

		final Audioplayer_1607179882_0c667ad2ee this$0;
		final AudioItem val$item;

		@Override
		public final void run()
		{
			// Same outcome as a null track-info result, but access$5500 runs here before the
			// fields are filled.
			this$0.removeDialog(3);
			Audioplayer_1607179882_0c667ad2ee.access$5300(this$0);
			Audioplayer_1607179882_0c667ad2ee.access$5500(this$0);
			this$0.trackTitle = val$item.title;
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
			this$0.trackComment = "";
			this$0.trackLocation = val$item.location;
			Audioplayer_1607179882_0c667ad2ee.access$5100(this$0);
			this$0.trackInfoReady = true;
			this$0.showDialog(2);
		}

		Audioplayer_1607179882_0c667ad2ee$18(Audioplayer_1607179882_0c667ad2ee audioplayer, AudioItem audioitem)
		{
			this$0 = audioplayer;
			val$item = audioitem;
		}
	}
