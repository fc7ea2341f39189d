/** Stand-in for Blaze3D's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members Elaris uses. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position (vec3), UV0 (vec2). */
    public static final VertexFormat f_85817_ = new VertexFormat(VertexFormat.Element.POSITION, VertexFormat.Element.UV0);
    /** The entity format: Position, Color, UV0, UV2 (the game's also has the overlay UV1 and Normal). */
    public static final VertexFormat f_85812_ = new VertexFormat(VertexFormat.Element.POSITION, VertexFormat.Element.COLOR,
            VertexFormat.Element.UV0, VertexFormat.Element.UV2);

    private DefaultVertexFormat() {}
}
