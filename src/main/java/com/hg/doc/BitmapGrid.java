/*
 * Turns an encoded image into per-pixel matrices, and builds regular point grids with line paths
 * over them. Both matrix methods load the image through ImageUtil.loadImage, compute a luminance
 * value per pixel and index their arrays [x][y]. They return null when the input string is empty
 * or no image loads. The grid methods instead return arrays indexed [row][column], and gridPath
 * walks such an array to draw rows, columns or diagonals.
 */
package com.hg.doc;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class BitmapGrid {
    /**
     * Gives eight gray levels per pixel, from 0 for the darkest to 7 for the brightest.
     */
    public static int[][] toGrayMatrix(String encodedImage,String filename,int width,int height) {
        int[][] result=null;
        if (encodedImage.length()>0) {
            BufferedImage image=ImageUtil.loadImage(encodedImage,filename,width,height);
            if (image!=null) {
                result=new int[image.getWidth()][image.getHeight()];

                for (int x=0;x<image.getWidth();x++) {
                    for (int y=0;y<image.getHeight();y++) {
                        int color=image.getRGB(x,y);
                        // The weights 77, 151 and 28 add up to 256, so shifting right by 8 keeps
                        // the result in 0..255; pure white gives (255*256)>>8 = 255.
                        int v=(((color>>16) & 0xFF) * 77 +
                            ((color>>8) & 0xFF) * 151 +
                            (color  & 0xFF) * 28) >> 8;

                        // Dividing by 32 maps 0..255 onto levels 0..7, e.g. 255/32 = 7 and 100/32
                        // = 3.
                        result[x][y]=v/32;
                    }
                }
            }
        }
        return result;
    }

    public static boolean[][] toBinaryMatrix(String encodedImage,String filename,int width,int height) {
        boolean[][] result=null;
        if (encodedImage.length()>0) {
            BufferedImage image=ImageUtil.loadImage(encodedImage,filename,width,height);
            if (image!=null) {
                result=new boolean[image.getWidth()][image.getHeight()];

                for (int x=0;x<image.getWidth();x++) {
                    for (int y=0;y<image.getHeight();y++) {
                        int color=image.getRGB(x,y);
                        int v=(((color>>16) & 0xFF) * 77 +
                            ((color>>8) & 0xFF) * 151 +
                            (color  & 0xFF) * 28) >> 8;

                        // True marks a dark pixel: a luminance of 127 gives true and 128 gives
                        // false.
                        result[x][y]=(v<128);
                    }
                }
            }
        }
        return result;
    }

    public static Point[][] gridPoints(int w,int h) {
        // Places one point every 8 pixels and rounds up, so a partial cell still gets its own row
        // or column; w=20, h=10 gives 2 rows of 3 points, the last at (16,8).
        Point[][] result=new Point[(int) Math.ceil(h/8.0)][(int) Math.ceil(w/8.0)];
        for (int y=0;y<result.length;y++) {
            for (int x=0;x<result[y].length;x++) {
                result[y][x]=new Point(x*8,y*8);
            }
        }
        return result;
    }

    /**
     * Direction 1 draws one polyline per row, 2 one per column, 3 diagonals running down-right and
     * 4 diagonals running down-left. Any other value, or an empty grid, gives an empty path. Every
     * row is read as if it were as long as row 0.
     */
    public static GeneralPath gridPath(Point[][] grid, int direction) {
        GeneralPath path=new GeneralPath();
        if (grid.length>0) {
            if (direction==1) {
                for (int y=0;y<grid.length;y++) {
                    path.moveTo(grid[y][0].x,grid[y][0].y);
                    for (int x=1;x<grid[y].length;x++) {
                        path.lineTo(grid[y][x].x,grid[y][x].y);
                    }
                }
            }
            else if (direction==2) {
                for (int x=0;x<grid[0].length;x++) {
                    path.moveTo(grid[0][x].x,grid[0][x].y);
                    for (int y=1;y<grid.length;y++) {
                        path.lineTo(grid[y][x].x,grid[y][x].y);
                    }
                }
            }
            else if (direction==3) {
                // Starts at each left-column point, from the bottom row upward, and walks
                // down-right; the first lineTo repeats the moveTo point.
                for (int y=grid.length-1;y>=0;y--) {
                    path.moveTo(grid[y][0].x,grid[y][0].y);
                    for (int x=0;x<grid[0].length && x<grid.length-y;x++) {
                        path.lineTo(grid[y+x][x].x,grid[y+x][x].y);
                    }
                }
                // Then draws the diagonals that start on the top row, skipping column 0, which the
                // loop above already drew.
                for (int x=1;x<grid[0].length;x++) {
                    path.moveTo(grid[0][x].x,grid[0][x].y);
                    for (int y=0;y<grid.length && y<grid[0].length-x;y++) {
                        path.lineTo(grid[y][x+y].x,grid[y][x+y].y);
                    }
                }
            }
            else if (direction==4) {
                // Draws the diagonals that start on the top row at column y, stepping one row down
                // and one column left until column 0 or the last row.
                for (int y=0;y<grid[0].length;y++) {
                    path.moveTo(grid[0][y].x,grid[0][y].y);
                    for (int x=0;x<grid.length && y-x>=0;x++) {
                        path.lineTo(grid[x][y-x].x,grid[x][y-x].y);
                    }
                }
                // The remaining down-left diagonals start at the last column of row y+1; x counts
                // the steps from there, and the first step only moves the pen.
                for (int y=0;y<grid.length;y++) {
                    for (int x=1;y+x<grid.length && x<=grid[y].length;x++) {
                        if (x==1) {
                            path.moveTo(grid[y+x][grid[y].length-x].x,
                                grid[y+x][grid[y].length-x].y);
                        }
                        else {
                            path.lineTo(grid[y+x][grid[y].length-x].x,
                                grid[y+x][grid[y].length-x].y);
                        }
                    }
                }
            }
        }
        return path;
    }

    public static Point[][] gridPointsSized(int w,int h,int size) {
        // Sizes below 2 are treated as 2.
        if (size<2) {
            size=2;
        }
        // Uses the same rounding as gridPoints: w=10, h=5, size=4 gives ceil(5/4)=2 rows of
        // ceil(10/4)=3 points.
        Point[][] result=new Point[(int) Math.ceil((double) h/size)][(int) Math.ceil((double) w/size)];
        for (int y=0;y<result.length;y++) {
            for (int x=0;x<result[y].length;x++) {
                result[y][x]=new Point(x*size,y*size);
            }
        }
        return result;
    }
}
