package com.dorretec.dancemonkey;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onInfoReady(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    this$0.infoPath = val$a.path;
    // With null info, artist, album and year are set empty. The title always comes from the item,
    // not from the info.
    if (info != null)
    {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoYear = info.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoTitle = val$a.title;
    AudioplayerActivity.access$5100(this$0);
    this$0.showingTrackInfo = true;
    AudioplayerActivity.access$5500(this$0);
    this$0.showDialog(2);
  }
}
