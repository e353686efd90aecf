// Stand-in for the camera maker's SDK: OnLoadSourceListener, the end of a source load.
package com.arashivision.insta360.sdk.render.source;

import com.arashivision.insta360.arutils.exception.SourceException;
import com.arashivision.insta360.arutils.source.ISource;

public interface OnLoadSourceListener {
    void loadSourceFinish(ISource source);

    void loadSourceError(SourceException e);
}
