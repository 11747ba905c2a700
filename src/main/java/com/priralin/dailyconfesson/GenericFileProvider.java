/*
 * FileProvider subclass with no members; all its behavior is inherited.
 */
package com.priralin.dailyconfesson;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
