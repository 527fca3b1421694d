package com.dorretec.dancemonkey;

final class AudioplayerActivity$16
  implements TrackResolver.Callback
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onFailure(String message, int code)
  {
    // Only codes -3 and -1 record the message. Any other failure code is ignored.
    if ((code == -3) || (code == -1)) {
      this$0.resolveErrorMessage = message;
    }
  }
  
  @Override
  public final void onResolved(ResolvedTrack track)
  {
    // Hands the item captured at creation, together with the resolved track.
    AudioplayerActivity.access$3300(this$0, val$a, track);
  }
}
