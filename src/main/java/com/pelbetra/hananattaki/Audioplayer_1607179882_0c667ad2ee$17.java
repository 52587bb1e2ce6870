package com.pelbetra.hananattaki;

	final class Audioplayer_1607179882_0c667ad2ee$17 implements TrackInfoListener
	{

		final Audioplayer_1607179882_0c667ad2ee this$0;
		final AudioItem val$item;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			this$0.removeDialog(3);
			Audioplayer_1607179882_0c667ad2ee.access$5300(this$0);
			this$0.trackTitle = val$item.title;
			// A null result still completes. Artist, album and genre become empty strings, never
			// null.
			if (trackinfo != null)
			{
				this$0.trackArtist = trackinfo.artist;
				this$0.trackAlbum = trackinfo.album;
				this$0.trackGenre = trackinfo.genre;
			} else
			{
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackGenre = "";
			}
			// The comment is cleared on every call, whatever the track info holds.
			this$0.trackComment = "";
			this$0.trackLocation = val$item.location;
			Audioplayer_1607179882_0c667ad2ee.access$5100(this$0);
			// Set only after every track field is filled, and before dialog 2 is shown.
			this$0.trackInfoReady = true;
			Audioplayer_1607179882_0c667ad2ee.access$5500(this$0);
			this$0.showDialog(2);
		}

		Audioplayer_1607179882_0c667ad2ee$17(Audioplayer_1607179882_0c667ad2ee audioplayer, AudioItem audioitem)
		{
			this$0 = audioplayer;
			val$item = audioitem;
		}
	}
