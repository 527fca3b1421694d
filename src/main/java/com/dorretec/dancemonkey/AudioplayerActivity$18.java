package com.dorretec.dancemonkey;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only the item's path and title. Every tag field is
    // cleared.
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    AudioplayerActivity.access$5500(this$0);
    this$0.infoPath = val$a.path;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoTitle = val$a.title;
    AudioplayerActivity.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
