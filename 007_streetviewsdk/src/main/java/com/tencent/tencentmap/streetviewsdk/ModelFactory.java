/*
 * Builds tiled panorama meshes: a sphere, or a cube whose six faces are each split into a grid of
 * tiles, every tile cut further into a grid of segments. create picks the builder, which fills
 * per-tile vertex arrays, per-tile thumbnail texture coordinates, index data and a shared per-tile
 * texture coordinate grid, all up front. The result is an anonymous MeshSource that only reads
 * these lists by tile index. Within each builder, the lists keep one order, so index n of every
 * list belongs to the same tile, and getPoint turns that index back into a tile column and row.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

import java.util.ArrayList;

public class ModelFactory {
    /**
     * Dispatches on the model type; a null type makes the enum switch throw NullPointerException
     * before any case runs.
     */
    public static MeshSource create(ModelType type, int radius, int tileCol, int tileRow, int colSegPerTile, int rowSegPerTile) {
        switch (type) {
            case CUBE:
                // For a cube, tileCol counts columns across all six faces side by side, so it is
                // split per face; for example, 12 gives 2 columns on each face.
                return ModelFactory.buildCube(radius, tileCol / 6, tileRow, colSegPerTile, rowSegPerTile);
            case SPHERE:
                return ModelFactory.buildSphere(radius, tileCol, tileRow, colSegPerTile, rowSegPerTile);
            default:
                // Reached by any ModelType constant without a case above.
                throw new RuntimeException(new StringBuilder("the model type:").append(type).append(" is not support").toString());
        }
    }

    /**
     * The sphere is cut into tileCol by tileRow tiles, each holding (colSegPerTile + 1) *
     * (rowSegPerTile + 1) grid vertices whose edges repeat the neighbouring tile's edge vertices.
     */
    private static MeshSource buildSphere(final int radius, final int tileCol, final int tileRow, final int colSegPerTile, final int rowSegPerTile) {
        //构造球数据。

        final int segmentCol = tileCol * colSegPerTile;
        // Total segment counts around the full longitude and latitude ranges, used to normalise
        // thumbnail coordinates and angle steps.
        final int segmentRow = tileRow * rowSegPerTile;
        final int tileSize = tileCol * tileRow;

        //每个tile在缩略图上的纹理坐标
        final ArrayList<float[]> thumbsTextureCoords = new ArrayList<float[]>();
        // One grid of texture coordinates shared by every tile, since each tile's own texture
        // covers it fully.
        final float[] textureCoords = new float[(colSegPerTile + 1) * (rowSegPerTile + 1) * 2];

        final ArrayList<float[]> vertexList = new ArrayList<float[]>();
        final ArrayList<short[]> indexList = new ArrayList<>();
        // Two floats (u, v) per grid vertex of a single tile.
        final int thirdLevelSize = (colSegPerTile + 1) * (rowSegPerTile + 1) * 2;

        // Column-outer, row-inner order gives tile index i * tileRow + j, the same order as
        // vertexList and indexList below and the one getPoint decodes.
        for (int i = 0; i < tileCol; i++) {
            for (int j = 0; j < tileRow; j++) {
                float[] coords = new float[thirdLevelSize];
                thumbsTextureCoords.add(coords);
                for (int u = 0; u <= colSegPerTile; u++) {
                    for (int v = 0; v <= rowSegPerTile; v++) {
                        int index = (u * (rowSegPerTile + 1) + v) * 2;
                        // The u coordinate runs from right to left across the whole thumbnail;
                        // with tileCol 4 and colSegPerTile 2 (segmentCol 8), tile i = 1 at u = 0
                        // gets (8 - 2) / 8 = 0.75.
                        coords[index] = (float) ((double) (segmentCol - (i * colSegPerTile + u)) / segmentCol);
                        coords[index + 1] = (float) ((double) (j * rowSegPerTile + v) / segmentRow);
                    }
                }
            }
        }

        // Local coordinates are mirrored the same way: u falls from 1 to 0 as the column grows,
        // while v rises from 0 to 1 with the row.
        for (double i = 0; i <= colSegPerTile; i++) {
            for (double j = 0; j <= rowSegPerTile; j++) {
                int index = (int) ((i * (rowSegPerTile + 1) + j) * 2);
                textureCoords[index] = (float) ((colSegPerTile - i) / colSegPerTile);
                textureCoords[index + 1] = (float) (j / rowSegPerTile);
            }
        }


        // Longitude steps cover a full turn of 2π and latitude steps cover π, from one pole to the
        // other.
        double deltaPhy = Math.PI * 2 / segmentCol;
        double deltaTheta = Math.PI / segmentRow;

        // phy1 and phy2 are the first and last global longitude segments of this tile column,
        // inclusive.
        for (int i = 0; i < tileCol; i++) {
            int phy1 = colSegPerTile * i;
            int phy2 = colSegPerTile * (i + 1);

            for (int j = 0; j < tileRow; j++) {

                // Latitude indices are shifted by half the rows so they span -segmentRow/2 to
                // segmentRow/2; with rowSegPerTile 2 and tileRow 2, tile j = 0 covers -2 to 0,
                // i.e. angles -π/2 to 0.
                int theta1 = rowSegPerTile * j - segmentRow / 2;
                int theta2 = rowSegPerTile * (j + 1) - segmentRow / 2;

                int len = (phy2 - phy1 + 1) * (theta2 - theta1 + 1);
                float[] vertices = new float[len * 3];
                vertexList.add(vertices);
                int index = 0;

                // Vertices are written longitude-outer, latitude-inner, so each longitude line
                // holds theta2 - theta1 + 1 consecutive vertices; the index math below relies on
                // this stride.
                for (int x = phy1; x <= phy2; x++) {
                    for (int y = theta1; y <= theta2; y++) {
                        double theta = y * deltaTheta;
                        double phy = x * deltaPhy;
                        // Each vertex lies on the sphere at the given radius; theta -π/2 gives y =
                        // radius, so tile row 0 is at the top.
                        Point3D v = sphereVertex(phy, theta, radius);

                        vertices[index++] = v.x;
                        vertices[index++] = v.y;
                        vertices[index++] = v.z;
                    }
                }


                index = 0;

                int indexCount = (phy2 - phy1 + 1) * (theta2 - theta1 + 1) * 3 * 2;
                short[] idxArray = new short[indexCount];
                indexList.add(idxArray);
                // Each quad between two neighbouring longitude lines and two latitudes becomes two
                // triangles; indices are local to this tile's vertex array and stored as short, so
                // a tile's vertex count must stay within the short range.
                for (int x = phy1; x < phy2; x++) {
                    for (int y = theta1; y < theta2; y++) {

                        // anchor1 and anchor2 are the offsets of the first vertex on the current
                        // and the next longitude line within this tile's array.
                        final int anchor1 = (x - phy1) * (theta2 - theta1 + 1);
                        final int anchor2 = (x - phy1 + 1) * (theta2 - theta1 + 1);

                        final int thetaOffset = y - theta1;
                        // Triangle one is (current, next, next+1) and triangle two is (next+1,
                        // current+1, current), both with the same winding.
                        idxArray[index++] = (short) (anchor1 + thetaOffset);
                        idxArray[index++] = (short) (anchor2 + thetaOffset);
                        idxArray[index++] = (short) (anchor2 + 1 + thetaOffset);
                        idxArray[index++] = (short) (anchor2 + 1 + thetaOffset);
                        idxArray[index++] = (short) (anchor1 + 1 + thetaOffset);
                        idxArray[index++] = (short) (anchor1 + thetaOffset);
                    }
                }

            }

        }

        // Every lookup takes a tile index from 0 to tileSize - 1 in the column-outer order built
        // above; the arrays are returned as held here.
        return new MeshSource() {
            @Override
            public ModelType getBounds() {
                return ModelType.SPHERE;
            }

            @Override
            public Point getPoint(int index) {
                // The column is reversed to match the mirrored thumbnail u; with tileCol 4 and
                // tileRow 2, index 3 is i = 1, j = 1, giving point (2, 1).
                int x = tileCol - 1 - index / tileRow;
                int y = index % tileRow;

                return new Point(x, y);
            }

            @Override
            public float[] getVertices(int index) {
                return vertexList.get(index);
            }

            @Override
            public int getVertexCount() {
                // Returns the number of tiles, which is how many entries each per-tile list holds.
                return tileSize;
            }

            @Override
            public float[] getNormals(int index) {
                // Returns the tile's coordinates into the whole-panorama thumbnail under this
                // method name.
                return thumbsTextureCoords.get(index);
            }

            @Override
            public float[] getTextureCoords(int index) {
                // The index is ignored; all tiles share one array, so changing it affects every
                // tile.
                return textureCoords;
            }

            @Override
            public short[] getIndices(int index) {
                return indexList.get(index);
            }
        };
    }

    /**
     * Here tileCol is the column count of one face; tiles are added face by face (front, right,
     * back, left, top, bottom), rows outer and columns inner within each face.
     */
    private static MeshSource buildCube(int radius, int tileCol, int tileRow, int colSegPerTile, int rowSegPerTile) {

        int face = 6;
        final int tileSize = 6 * tileCol * tileRow;
        final int gridVertexSize = (colSegPerTile + 1) * (rowSegPerTile + 1);
        final ArrayList<float[]> vertexList = new ArrayList<float[]>();

        // The cube is centred on the origin with each bound at half the radius along its axis.
        float left = -radius / 2;
        float right = radius / 2;
        float top = radius / 2;
        float bottom = -radius / 2;
        float zNear = radius / 2;
        float zFar = -radius / 2;

        // Distance between neighbouring grid vertices along each axis, spread over all segments of
        // one face.
        final float unitX = Math.abs(left - right) / (tileCol * colSegPerTile);
        final float unitY = Math.abs(top - bottom) / (tileRow * rowSegPerTile);
        final float unitZ = Math.abs(zNear - zFar) / (tileCol * colSegPerTile);
        final float tileWid = (float) radius / tileCol;
        final float tileHei = (float) radius / tileRow;

        // Front face sits on the z = zFar plane, x growing with the column and y falling with the
        // row.
        for (int j = 0; j < tileRow; j++) {
            for (int i = 0; i < tileCol; i++) {
                float[] frontFaceTile = new float[gridVertexSize * 3];
                vertexList.add(frontFaceTile);
                int index = 0;
                float tileColStart = left + i * tileWid;
                float tileRowStart = top - j * tileHei;
                for (int y = 0; y <= rowSegPerTile; y++) {
                    for (int x = 0; x <= colSegPerTile; x++) {
                        float vx = tileColStart + x * unitX;
                        float vy = tileRowStart - y * unitY;
                        float vz = zFar;

                        frontFaceTile[index++] = vx;
                        frontFaceTile[index++] = vy;
                        frontFaceTile[index++] = vz;
                    }
                }
            }
        }

        // Right face sits on x = right; its column axis is z, starting at zFar and growing, which
        // carries on from the front face's right edge.
        for (int j = 0; j < tileRow; j++) {
            for (int i = 0; i < tileCol; i++) {
                float[] rightFace = new float[gridVertexSize * 3];
                vertexList.add(rightFace);

                int index = 0;
                float tileColStart = zFar + i * tileWid;
                float tileRowStart = top - j * tileHei;
                for (int y = 0; y <= rowSegPerTile; y++) {
                    for (int x = 0; x <= colSegPerTile; x++) {
                        float vz = tileColStart + x * unitZ;
                        float vy = tileRowStart - y * unitY;
                        float vx = right;

                        rightFace[index++] = vx;
                        rightFace[index++] = vy;
                        rightFace[index++] = vz;
                    }
                }
            }
        }

        // Back face sits on z = zNear with x falling from right as the column grows, so the faces
        // keep walking around the cube.
        for (int k = 0; k < tileRow; k++) {
            for (int j = 0; j < tileCol; j++) {
                float[] backFace = new float[gridVertexSize * 3];
                vertexList.add(backFace);
                int index = 0;
                float tileColStart = right - j * tileWid;
                float tileRowStart = top - k * tileHei;
                for (int y = 0; y <= rowSegPerTile; y++) {
                    for (int x = 0; x <= colSegPerTile; x++) {
                        float vx = tileColStart - x * unitX;
                        float vy = tileRowStart - y * unitY;
                        float vz = zNear;

                        backFace[index++] = vx;
                        backFace[index++] = vy;
                        backFace[index++] = vz;
                    }
                }
            }
        }

        // Left face sits on x = left with z falling from zNear, closing the loop back to the front
        // face's left edge.
        for (int k = 0; k < tileRow; k++) {
            for (int j = 0; j < tileCol; j++) {
                float[] leftFace = new float[gridVertexSize * 3];
                vertexList.add(leftFace);
                int index = 0;
                float tileColStart = zNear - j * tileWid;
                float tileRowStart = top - k * tileHei;

                for (int y = 0; y <= rowSegPerTile; y++) {
                    for (int x = 0; x <= colSegPerTile; x++) {
                        float vz = tileColStart - x * unitZ;
                        float vy = tileRowStart - y * unitY;
                        float vx = left;
                        leftFace[index++] = vx;
                        leftFace[index++] = vy;
                        leftFace[index++] = vz;
                    }
                }


            }
        }

        // Top face sits on y = top; its row axis is z, starting at zNear and moving toward zFar.
        for (int k = 0; k < tileRow; k++) {
            for (int j = 0; j < tileCol; j++) {
                float[] topFace = new float[gridVertexSize * 3];
                vertexList.add(topFace);
                int index = 0;
                float tileColStart = left + j * tileWid;
                float tileRowStart = zNear - k * tileHei;
                for (int y = 0; y <= rowSegPerTile; y++) {
                    for (int x = 0; x <= colSegPerTile; x++) {
                        float vx = tileColStart + x * unitX;
                        float vz = tileRowStart - y * unitY;
                        float vy = top;

                        topFace[index++] = vx;
                        topFace[index++] = vy;
                        topFace[index++] = vz;
                    }
                }

            }
        }

        // Bottom face sits on y = bottom; its row axis is z, starting at zFar and moving toward
        // zNear.
        for (int k = 0; k < tileRow; k++) {
            for (int j = 0; j < tileCol; j++) {
                float[] bottomFace = new float[gridVertexSize * 3];
                vertexList.add(bottomFace);
                int index = 0;
                float tileColStart = left + j * tileWid;
                float tileRowStart = zFar + k * tileHei;
                for (int y = 0; y <= rowSegPerTile; y++) {
                    for (int x = 0; x <= colSegPerTile; x++) {
                        float vx = tileColStart + x * unitX;
                        float vz = tileRowStart + y * unitY;
                        float vy = bottom;

                        bottomFace[index++] = vx;
                        bottomFace[index++] = vy;
                        bottomFace[index++] = vz;
                    }
                }
            }
        }


        // One index array serves every cube tile, because each tile's vertices use the same
        // row-major grid with stride colSegPerTile + 1.
        final short[] indices = new short[rowSegPerTile * colSegPerTile * 6];
        int indicesIndex = 0;

        for (int i = 0; i < rowSegPerTile; i++) {
            for (int j = 0; j < colSegPerTile; j++) {
                int topLeft = i * (colSegPerTile + 1) + j;
                int topRight = topLeft + 1;
                int bottomLeft = (i + 1) * (colSegPerTile + 1) + j;
                int bottomRight = bottomLeft + 1;

                // Each grid cell becomes two triangles: (topRight, topLeft, bottomLeft) and
                // (bottomLeft, bottomRight, topRight).
                indices[indicesIndex++] = (short) topRight;
                indices[indicesIndex++] = (short) topLeft;
                indices[indicesIndex++] = (short) bottomLeft;
                indices[indicesIndex++] = (short) bottomLeft;
                indices[indicesIndex++] = (short) bottomRight;
                indices[indicesIndex++] = (short) topRight;
            }
        }

        // Local texture coordinates are not mirrored here: u grows with the column and v with the
        // row, from 0 to 1.
        final float[] textureCoords = new float[gridVertexSize * 2];
        int textureIndex = 0;
        for (int y = 0; y <= rowSegPerTile; y++) {
            for (int x = 0; x <= colSegPerTile; x++) {
                float u = (float) x / colSegPerTile;
                float v = (float) y / rowSegPerTile;
                textureCoords[textureIndex++] = u;
                textureCoords[textureIndex++] = v;
            }
        }

        // The thumbnail holds all six faces side by side horizontally, so u is taken over six
        // faces' worth of columns and v over one face's rows.
        final int segmentColPerFace = tileCol * colSegPerTile;
        final float segmentRowPerFace = tileRow * rowSegPerTile;
        final float totalSegmentCol = segmentColPerFace * face;

        final ArrayList<float[]> thumbsTextureCoords = new ArrayList<float[]>();
        for (int i = 0; i < face; i++) {
            int faceStartColIndex = i * segmentColPerFace;
            for (int j = 0; j < tileRow; j++) {
                float tileRowStart = j * rowSegPerTile;
                for (int k = 0; k < tileCol; k++) {
                    float tileColStart = k * colSegPerTile + faceStartColIndex;
                    int thumbTextureIndex = 0;
                    float[] coords = new float[gridVertexSize * 2];
                    thumbsTextureCoords.add(coords);

                    for (int y = 0; y <= rowSegPerTile; y++) {
                        for (int x = 0; x <= colSegPerTile; x++) {
                            // With 2 tile columns, 2 column segments and face 1, tile k = 1 at x =
                            // 0 gives u = (2 + 4) / 24 = 0.25.
                            float u = (tileColStart + x) / totalSegmentCol;
                            float v = (tileRowStart + y) / segmentRowPerFace;
                            coords[thumbTextureIndex++] = u;
                            coords[thumbTextureIndex++] = v;
                        }
                    }
                }
            }
        }


        return new MeshSource() {
            @Override
            public ModelType getBounds() {
                return ModelType.CUBE;
            }


            @Override
            public Point getPoint(int index) {
                // tileKey is the tile count of one face; the quotient picks the face and the
                // remainder the tile in it, so with 2 by 2 tiles per face, index 5 maps to face 1,
                // column 1, row 0, giving point (3, 0).
                int tileKey = tileRow * tileCol;
                int x = index / tileKey * tileCol + index % tileCol;
                int y = index % tileKey / tileCol;
                Logger.log(new StringBuilder("point key:").append(x).append(",").append(y).toString());
                return new Point(x, y);
            }

            @Override
            public float[] getVertices(int index) {
                return vertexList.get(index);
            }

            @Override
            public int getVertexCount() {
                return tileSize;
            }

            @Override
            public float[] getNormals(int index) {
                return thumbsTextureCoords.get(index);
            }

            @Override
            public float[] getTextureCoords(int index) {
                return textureCoords;
            }

            @Override
            public short[] getIndices(int index) {
                // The index is ignored; every tile shares the single index array.
                return indices;
            }
        };

    }

    /**
     * Maps a longitude phy and latitude theta to a point on the sphere of the given radius: phy 0
     * at theta 0 lies on +z, and y grows as theta becomes negative.
     */
    private static Point3D sphereVertex(double phy, double theta, int radius) {
        float vx = (float) (Math.cos(theta) * Math.sin(phy)) * radius;
        float vy = -(float) Math.sin(theta) * radius;
        float vz = (float) (Math.cos(theta) * Math.cos(phy)) * radius;

        return new Point3D(vx, vy, vz);
    }

}
