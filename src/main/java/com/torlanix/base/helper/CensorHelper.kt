/*
 * The app's content-censoring helper, handed to the welcome page's config loads. The welcome page
 * calls none of its members, so it holds none.
 */
package com.torlanix.base.helper

class CensorHelper
