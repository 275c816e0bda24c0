<?xml version="1.0"?>
<!-- Stand-in for the kotlin-android-extensions compiler plugin, which can't run on Kotlin 1.9:
     makes the kotlinx.android.synthetic accessors of one layout. By default the package
     kotlinx.android.synthetic.main.NAME with Activity.ID; with receiver android.view.View the
     package kotlinx.android.synthetic.main.NAME.view with View.ID. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:output method="text"/>
    <xsl:param name="file"/>
    <xsl:param name="receiver" select="'android.app.Activity'"/>

    <xsl:template match="/">
        <xsl:text>package kotlinx.android.synthetic.main.</xsl:text>
        <xsl:value-of select="substring-before(concat($file, '.'), '.')"/>
        <xsl:if test="$receiver = 'android.view.View'">.view</xsl:if>
        <xsl:text>&#10;&#10;</xsl:text>
        <xsl:for-each select="//*[starts-with(@android:id, '@+id/')]">
            <xsl:variable name="type">
                <xsl:choose>
                    <xsl:when test="contains(name(), '.')"><xsl:value-of select="name()"/></xsl:when>
                    <xsl:when test="name() = 'View'">android.view.View</xsl:when>
                    <xsl:otherwise>android.widget.<xsl:value-of select="name()"/></xsl:otherwise>
                </xsl:choose>
            </xsl:variable>
            <xsl:variable name="id" select="substring-after(@android:id, '/')"/>
            <xsl:value-of select="concat('val ', $receiver, '.', $id, ': ', $type,
                '&#10;    get() = findViewById&lt;android.view.View&gt;(net.caldara.schoolhelper.R.id.', $id, ') as ', $type, '&#10;')"/>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
