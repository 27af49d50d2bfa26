/*
 * Declares an empty FileProvider subclass, inheriting all of FileProvider's behaviour.
 */
package ssd.android.system;

import androidx.core.content.FileProvider;

public class FSDriverFileProvider extends FileProvider {
}
