/*
 * Builds panorama mesh data as either a sphere or a cube split into tiles, and returns it through
 * an anonymous PanoramaDataSource whose getters index per-tile lists by a locator. Each builder
 * fills its vertex, index and texture-coordinate lists once, all in the same tile order. That
 * shared order is what lets one locator pick matching entries from every list, and lets
 * getTileSize turn it into a grid position. Per-tile 0-1 texture coordinates, and for the cube the
 * triangle index list, are one array shared by every tile, because all tiles use the same vertex
 * layout.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

import java.util.ArrayList;

public class MeshFactory {

    /**
     * tileColumns counts columns across the whole panorama; for a cube it is divided by six to get
     * columns per face, with integer division dropping any remainder. A null meshType throws
     * NullPointerException at the switch.
     */
    public static PanoramaDataSource create(ModelType meshType, int panoramaSize,
                                            int tileColumns, int tileRows, int cellColumns, int cellRows) {
        switch (meshType) {
            case CUBE:
                return createCube(panoramaSize, tileColumns / 6, tileRows,
                        cellColumns, cellRows);
            case SPHERE:
                return createSphere(panoramaSize, tileColumns, tileRows,
                        cellColumns, cellRows);
            default:
                throw new RuntimeException("the model type:" + meshType + " is not support");
        }
    }

    /**
     * @param panoramaSize 球半径
     * @param tileColumns  经向图块个数
     * @param tileRows     纬向图块个数
     * @param lr           每个图块经向格数
     * @param lv           每个图块纬向格数
     */
    private static PanoramaDataSource createSphere(final int panoramaSize, final int tileColumns,
                                                   final int tileRows, int lr, int lv) {
        //经向总格数
        int totalR = tileColumns * lr;
        //纬向总格数
        int totalV = tileRows * lv;

        //总的图块个数
        final int tileCount = tileColumns * tileRows;

        //一个大图上每个区域的顶点个数
        int pointAcount = (lr + 1) * (lv + 1);

        // Every per-tile list below is filled column by column with rows inside, so tile (column
        // s, row t) sits at locator s * tileRows + t in colors, vertices and indices alike;
        // getTileSize depends on that order.
        final ArrayList<float[]> colors = new ArrayList<float[]>();
        final float[] textureCoords = new float[pointAcount * 2];
        final ArrayList<float[]> vertices = new ArrayList<float[]>();
        final ArrayList<short[]> indices = new ArrayList<short[]>();

        int pointBcount = pointAcount;
        for (int s = 0; s < tileColumns; s++) {
            for (int t = 0; t < tileRows; t++) {
                // Coordinates over the whole panorama: u falls from 1 to 0 as longitude grows, and
                // v rises from 0 to 1 with latitude. E.g. totalR = 8, lr = 4, s = 1, i = 0 gives u
                // = (8 - 4) / 8 = 0.5.
                float[] colorSub = new float[pointBcount * 2];
                colors.add(colorSub);
                for (int i = 0; i <= lr; i++) {
                    for (int j = 0; j <= lv; j++) {
                        // m = i * (lv + 1) + j matches the vertex order built below, longitude
                        // outer and latitude inner.
                        int m = i * (lv + 1) + j;
                        colorSub[m * 2] = (float) ((double) (totalR - (s * lr + i)) / totalR);
                        colorSub[m * 2 + 1] = (float) ((double) ((t) * lv + j) / totalV);
                    }
                }
            }
        }

        // Local 0-1 coordinates inside one tile, returned for every locator; u is reversed like
        // the u of colors.
        for (double i = 0; i <= lr; i++) {
            for (double j = 0; j <= lv; j++) {
                int m = (int) (i * (lv + 1) + j);
                textureCoords[m * 2] = (float) ((lr - i) / lr);
                textureCoords[m * 2 + 1] = (float) (j / lv);
            }
        }

        // Angle per cell: longitude spans 2π over totalR cells, latitude spans π over totalV
        // cells.
        final double s = 2 * Math.PI / totalR;
        final double t = Math.PI / totalV;

        for (int m = 0; m < tileColumns; m++) {
            int startR = lr * m;
            int endR = lr * (m + 1);
            for (int n = 0; n < tileRows; n++) {
                //纬度角控制像素
                int startV = lv * n - totalV / 2;
                // Rows are offset by totalV / 2 so latitude spans -π/2 to π/2 when totalV is even:
                // tileRows = 2, lv = 4 gives cell ranges -4..0 and 0..4, so the first row starts
                // at -4 * π/8 = -π/2, which toVertex maps to y = +radius.
                int endV = lv * (n + 1) - totalV / 2;

                // Both edges of the tile are included, so neighbouring tiles repeat their shared
                // border vertices.
                int verticesLength = (endR - startR + 1) * (endV - startV + 1) * 3;
                float[] verticesSub = new float[verticesLength];
                vertices.add(verticesSub);

                int mark = 0;
                for (int p = startR; p <= endR; p++) {
                    for (int q = startV; q <= endV; q++) {
                        //根据经纬度算出三维坐标
                        Point3D vertex = toVertex(p * s, q * t, panoramaSize);
                        verticesSub[mark++] = vertex.x;
                        verticesSub[mark++] = vertex.y;
                        verticesSub[mark++] = vertex.z;
                    }
                }

                mark = 0;
                // Indices are shorts, so a tile's (lr + 1) * (lv + 1) vertices must stay within
                // 32767 or the casts wrap. Only the first lr * lv * 6 entries are written; the
                // rest stay 0.
                short[] indicesSub = new short[(endR - startR + 1) * (endV - startV + 1) * 3 * 2];
                indices.add(indicesSub);
                for (int p = startR; p < endR; p++) {
                    for (int q = startV; q < endV; q++) {
                        // Cell (p, q) becomes two triangles sharing the diagonal (p, q)-(p + 1, q
                        // + 1): first (p,q), (p+1,q), (p+1,q+1), then (p+1,q+1), (p,q+1), (p,q),
                        // using tile-local offsets with endV - startV + 1 vertices per longitude
                        // line.
                        indicesSub[mark++] = (short) ((p - startR) * (endV - startV + 1) + (q - startV));
                        indicesSub[mark++] = (short) (((p - startR + 1) * (endV - startV + 1)) + (q - startV));
                        indicesSub[mark++] = (short) (((p - startR + 1) * (endV - startV + 1)) + 1 + (q - startV));
                        indicesSub[mark++] = (short) (((p - startR + 1) * (endV - startV + 1)) + 1 + (q - startV));
                        indicesSub[mark++] = (short) ((p - startR) * (endV - startV + 1) + 1 + (q - startV));
                        indicesSub[mark++] = (short) ((p - startR) * (endV - startV + 1) + (q - startV));
                    }
                }

            }
        }

        return new PanoramaDataSource() {
            @Override
            public ModelType getPanoramaInfo() {
                return ModelType.SPHERE;
            }

            @Override
            public float[] getTileColors(int locator) {
                return colors.get(locator);
            }

            @Override
            public float[] getTileVertices(int locator) {
                return vertices.get(locator);
            }

            @Override
            public float[] getTileTexCoords(int locator) {
                return textureCoords;
            }

            @Override
            public short[] getTileIndices(int locator) {
                return indices.get(locator);
            }

            @Override
            public int getTileCount() {
                return tileCount;
            }

            @Override
            public Point getTileSize(int index) {
                //经向序号反向
                int rd = (tileColumns - 1) - index / tileRows;
                // Inverse of the locator order: column is index / tileRows counted from the right,
                // row is index % tileRows. E.g. tileColumns = 4, tileRows = 2, index 3 gives
                // column 3 - 1 = 2, row 1.
                int vd = index % tileRows;
                return new Point(rd, vd);
            }
        };
    }

    /**
     * @param panoramaSize 立方体边长
     * @param tileColumns  每个面横向图块个数
     * @param tileRows     每个面纵向图块个数
     * @param lr           每个图块横向格数
     * @param lv           每个图块纵向格数
     */
    private static PanoramaDataSource createCube(final int panoramaSize, final int tileColumns,
                                                 final int tileRows, int lr, int lv) {
        // Here tileColumns and tileRows are per face.
        final int tileCount = 6 * tileColumns * tileRows;
        final int baseVertexCount = (lr + 1) * (lv + 1);
        final float[] textureCoords = new float[baseVertexCount * 2];

        // One vertex-position array per tile, returned by getTileVertices, filled face by face
        // (front, right, back, left, top, bottom) and within a face row by row with columns
        // inside; textureSubCoords follows the same order.
        final ArrayList<float[]> indices = new ArrayList<float[]>();

        // The cube is centred on the origin with faces at ±half; front is z = -half, back is z =
        // +half.
        float half = panoramaSize / 2;
        float left = -half;
        float right = half;
        float top = half;
        float bottom = -half;
        float back = half;
        float front = -half;


        // rx, rv and rz are the spacing of one cell; dx and dv the size of one tile on a face.
        float rx = Math.abs(left - right) / (tileColumns * lr);
        float rv = Math.abs(top - bottom) / (tileRows * lv);
        float rz = Math.abs(back - front) / (tileColumns * lr);

        float dx = (float) panoramaSize / tileColumns;
        float dv = (float) panoramaSize / tileRows;

        //正面
        for (int b = 0; b < tileRows; b++) {
            // Vertices in each tile run row by row, j outer and i inner, at index j * (lr + 1) +
            // i, the layout sameIndices and textureCoords assume.
            for (int a = 0; a < tileColumns; a++) {
                //顶点包括首和尾
                int vertexCount = (lr + 1) * (lv + 1) * 3;
                float[] subUnitity = new float[vertexCount];
                indices.add(subUnitity);
                int s = 0;
                float iniLR = left + a * dx;
                float iniTB = top - b * dv;
                for (int j = 0; j <= lv; j++) {
                    for (int i = 0; i <= lr; i++) {
                        float currentLR = iniLR + i * rx;
                        float currentTB = iniTB - j * rv;
                        subUnitity[s++] = currentLR;
                        subUnitity[s++] = currentTB;
                        subUnitity[s++] = front;
                    }
                }
            }
        }
        //右面
        for (int b = 0; b < tileRows; b++) {
            for (int a = 0; a < tileColumns; a++) {
                //顶点包括首和尾
                int vertexCount = (lr + 1) * (lv + 1) * 3;
                float[] subUnitity = new float[vertexCount];
                indices.add(subUnitity);
                int s = 0;
                // At x = right, z runs from front toward back, continuing the front face's sweep;
                // the back and left faces keep going around the same way.
                float iniLR = front + a * dx;
                float iniTB = top - b * dv;
                for (int j = 0; j <= lv; j++) {
                    for (int i = 0; i <= lr; i++) {
                        float currentLR = iniLR + i * rz;
                        float currentTB = iniTB - j * rv;
                        subUnitity[s++] = right;
                        subUnitity[s++] = currentTB;
                        subUnitity[s++] = currentLR;
                    }
                }
            }
        }
        //后面
        for (int b = 0; b < tileRows; b++) {
            for (int a = 0; a < tileColumns; a++) {
                //顶点包括首和尾
                int vertexCount = (lr + 1) * (lv + 1) * 3;
                float[] subUnitity = new float[vertexCount];
                indices.add(subUnitity);
                int s = 0;
                float iniLR = right - a * dx;
                float iniTB = top - b * dv;
                for (int j = 0; j <= lv; j++) {
                    for (int i = 0; i <= lr; i++) {
                        float currentLR = iniLR - i * rx;
                        float currentTB = iniTB - j * rv;
                        subUnitity[s++] = currentLR;
                        subUnitity[s++] = currentTB;
                        subUnitity[s++] = back;
                    }
                }
            }
        }

        //左面
        for (int b = 0; b < tileRows; b++) {
            for (int a = 0; a < tileColumns; a++) {
                //顶点包括首和尾
                int vertexCount = (lr + 1) * (lv + 1) * 3;
                float[] subUnitity = new float[vertexCount];
                indices.add(subUnitity);
                int s = 0;
                float iniLR = back - a * dx;
                float iniTB = top - b * dv;
                for (int j = 0; j <= lv; j++) {
                    for (int i = 0; i <= lr; i++) {
                        float currentLR = iniLR - i * rz;
                        float currentTB = iniTB - j * rv;
                        subUnitity[s++] = left;
                        subUnitity[s++] = currentTB;
                        subUnitity[s++] = currentLR;
                    }
                }
            }
        }

        //顶面
        for (int b = 0; b < tileRows; b++) {
            for (int a = 0; a < tileColumns; a++) {
                //顶点包括首和尾
                int vertexCount = (lr + 1) * (lv + 1) * 3;
                float[] subUnitity = new float[vertexCount];
                indices.add(subUnitity);
                int s = 0;
                // Top face rows start at the back edge and move toward the front; bottom face rows
                // start at the front edge.
                float iniLR = left + a * dx;
                float iniTB = back - b * dv;
                for (int j = 0; j <= lv; j++) {
                    for (int i = 0; i <= lr; i++) {
                        float currentLR = iniLR + i * rx;
                        float currentTB = iniTB - j * rv;
                        subUnitity[s++] = currentLR;
                        subUnitity[s++] = top;
                        subUnitity[s++] = currentTB;
                    }
                }
            }
        }

        //底面
        for (int b = 0; b < tileRows; b++) {
            for (int a = 0; a < tileColumns; a++) {
                //顶点包括首和尾
                int vertexCount = (lr + 1) * (lv + 1) * 3;
                float[] subUnitity = new float[vertexCount];
                indices.add(subUnitity);
                int s = 0;
                float iniLR = left + a * dx;
                float iniTB = front + b * dv;
                for (int j = 0; j <= lv; j++) {
                    for (int i = 0; i <= lr; i++) {
                        float currentLR = iniLR + i * rx;
                        float currentTB = iniTB + j * rv;
                        subUnitity[s++] = currentLR;
                        subUnitity[s++] = bottom;
                        subUnitity[s++] = currentTB;
                    }
                }
            }
        }

        //<editor-fold desc="绘制统一的顶点坐标序列">
        final short[] sameIndices = new short[lr * lv * 6];
        // One index list serves every tile. Per cell, m1 is top-left, m2 its right neighbour, m3
        // the one below and m4 below-right; the cell becomes triangles m2, m1, m3 and m3, m4, m2.
        // E.g. lr = 2: cell (0, 0) gives 1, 0, 3 and 3, 4, 1.
        int si = 0;
        //以(0，0)点坐标计算
        for (int j = 0; j < lv; j++) {
            for (int i = 0; i < lr; i++) {
                int m1 = j * (lr + 1) + i;
                int m2 = m1 + 1;
                int m3 = (j + 1) * (lr + 1) + i;//下一行
                int m4 = m3 + 1;
                //三角形1：2->1->3
                sameIndices[si++] = (short) m2;
                sameIndices[si++] = (short) m1;
                sameIndices[si++] = (short) m3;
                //三角形2：3->4->2
                sameIndices[si++] = (short) (m3);
                sameIndices[si++] = (short) m4;
                sameIndices[si++] = (short) m2;
            }
        }
        //</editor-fold>

        //<editor-fold desc="所有顶点的0-1纹理坐标">
        int s = 0;
        for (int j = 0; j <= lv; j++) {
            for (int i = 0; i <= lr; i++) {
                textureCoords[s++] = (float) (i) / lr;
                textureCoords[s++] = (float) (j) / lv;
            }
        }
        //</editor-fold>

        //<editor-fold desc="划分6个大图区域,每个大区域划分小图编号">
        //每行以及每个大图的切割数量
        int cs = tileColumns * lr;
        // Atlas coordinates with the six faces side by side: u = (p + column offset + face offset)
        // / (6 * cs), v = (j + row offset) / (tileRows * lv). E.g. tileColumns = 2, lr = 4: cs =
        // 8, ct = 48, and face 1, column 1, p = 0 gives u = (0 + 4 + 8) / 48 = 0.25. The m, n, i
        // loop order matches the vertex list.
        float ce = tileRows * lv;
        float ct = 6 * cs;
        final ArrayList<float[]> textureSubCoords = new ArrayList<float[]>();
        for (int m = 0; m < 6; m++) {
            int tsc = m * cs;
            for (int n = 0; n < tileRows; n++) {
                float tstc = n * lv;
                for (int i = 0; i < tileColumns; i++) {
                    float atc = i * lr + tsc;
                    int si1 = 0;
                    float[] textureSingle = new float[baseVertexCount * 2];
                    textureSubCoords.add(textureSingle);
                    for (int j = 0; j <= lv; j++) {
                        for (int p = 0; p <= lr; p++) {
                            float tx = (p + atc) / ct;
                            float ty = (j + tstc) / ce;
                            textureSingle[si1++] = tx;
                            textureSingle[si1++] = ty;
                        }
                    }
                }
            }
        }
        //</editor-fold>

        return new PanoramaDataSource() {
            @Override
            public ModelType getPanoramaInfo() {
                return ModelType.CUBE;
            }

            // getTileColors returns the per-tile atlas coordinates; getTileTexCoords returns the
            // shared local ones.
            @Override
            public float[] getTileColors(int locator) {
                return textureSubCoords.get(locator);
            }

            @Override
            public float[] getTileVertices(int locator) {
                return indices.get(locator);
            }

            @Override
            public float[] getTileTexCoords(int locator) {
                return textureCoords;
            }

            @Override
            public short[] getTileIndices(int locator) {
                return sameIndices;
            }

            @Override
            public int getTileCount() {
                return tileCount;
            }

            @Override
            public Point getTileSize(int index) {
                //每个面的图块个数
                int faceTiles = tileColumns * tileRows;
                // Maps the locator into a grid 6 * tileColumns wide and tileRows high. E.g.
                // tileColumns = 2, tileRows = 2, index 6: face 6 / 4 = 1, x = 1 * 2 + 6 % 2 = 2, y
                // = (6 % 4) / 2 = 1.
                int x = index / faceTiles * tileColumns + index % tileColumns;
                int y = index % faceTiles / tileColumns;
                Logger.log("point key:" + x + "," + y);
                return new Point(x, y);
            }
        };
    }


    /**
     * 利用经纬度转换到3D坐标
     *
     * @param lr     经度角
     * @param lv     纬度角
     * @param radius 球半径
     */
    private static Point3D toVertex(double lr, double lv, int radius) {
        // Longitude lr and latitude lv are in radians: longitude 0 points along +z and π/2 along
        // +x, and negative latitude gives positive y. E.g. lr = 0, lv = 0 gives (0, 0, radius).
        float x = (float) (Math.cos(lv) * Math.sin(lr)) * radius;
        float y = (float) -(Math.sin(lv)) * radius;
        float z = (float) (Math.cos(lv) * Math.cos(lr)) * radius;
        return new Point3D(x, y, z);
    }
}
