package com.mintegral.msdk.video.module;

import com.mintegral.msdk.videocommon.dialog.a;

// Dialog listener: the first callback hands the stored string back to the end card view, the second does nothing.
final class MintegralH5EndCardView$3 implements a {
  
  final MintegralH5EndCardView this$0;
  
  final String value;
  
  MintegralH5EndCardView$3(MintegralH5EndCardView paramMintegralH5EndCardView, String paramString) {
    this.this$0 = paramMintegralH5EndCardView;
    this.value = paramString;
  }
  
  @Override
  public final void a() {
    // The first callback forwards the string captured at construction back to the outer view, so
    // every call passes that same value.
    MintegralH5EndCardView.access$3200(this.this$0, this.value);
  }
  
  @Override
  public final void b() {}
}
