/*
 * /imagecode/get builds a code image with ImageCodeUtil, caches the code under a key made from
 * ImageCodeService.KEY_PREFIX, "_" and the caller's id, and streams the image as PNG.
 * /imagecode/getVerifyCode reads the cached code back for the same id. A null id makes the first
 * endpoint write nothing and the second return a message.
 */
package org.obdeno.taurus.controller;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.obdeno.taurus.aop.annotation.PublicMethod;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.util.ImageCodeUtil;
import org.obdeno.taurus.web.auth.ImageCodeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/imagecode")
public class ImageCodeController  {

    @Autowired
    private CacheService cacheService;

    @PublicMethod
    @RequestMapping("/get")
    public void get(HttpServletResponse response,String id) throws IOException{
        if(id!=null){
            // The array holds the code string at index 0 and the BufferedImage at index 1.
            Object[] images = ImageCodeUtil.createImage();
            String code = (String)images[0];
            // Requesting again with the same id overwrites the earlier code under the same key.
            cacheService.set(ImageCodeService.OBJ_TYPE, ImageCodeService.KEY_PREFIX + "_" + id, code, ImageCodeService.EXPIRE_TIME);
            BufferedImage image = (BufferedImage)images[1];
            response.setContentType("image/png");
            OutputStream os = response.getOutputStream();
            ImageIO.write(image, "png", os);
        }
    }

    @ResponseBody
    @RequestMapping("/getVerifyCode")
    public String get(String id) throws IOException{
        if(id!=null){
            return cacheService.getString(ImageCodeService.OBJ_TYPE, ImageCodeService.KEY_PREFIX + "_" + id);
        }
        return "id can not be null";
    }

}
