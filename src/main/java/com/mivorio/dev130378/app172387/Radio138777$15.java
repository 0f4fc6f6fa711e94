package com.mivorio.dev130378.app172387;

final class Radio138777$15 implements ShoutcastInfoFetcher.ResultListener
{
final Radio138777 this$0;
final AudioItem val$a;

Radio138777$15(Radio138777 activity, AudioItem item)
{
this.this$0 = activity;
this.val$a = item;
}

@Override
public final void onSuccess(ShoutcastInfo info)
{
Radio138777.access$3100(this.this$0, this.val$a, info);
}

@Override
public final void onFailure(String html, int code)
{
switch (code)
{
default:
return;
// Only codes -3 and -1 keep the returned HTML; every other failure code is ignored.
case -3:
case -1:
this.this$0.lastBadHtml = html;
return;
}
}
}
