// Stand-in for the doodle library (cn.hzw.doodle), which no registry serves: what DoodleActivity
// is opened with.
package cn.hzw.doodle;

import java.io.Serializable;

/**
 * Holds fewer fields than the library's class.
 */
public class DoodleParams implements Serializable {
    public boolean mIsFullScreen;
    public String mImagePath;
    public float mPaintUnitSize;
    public int mPaintColor;
    public boolean mSupportScaleItem;
}
