package org.obdeno.example.web;

import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.web.model.ResponseVo;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Business errors, from handlers and from the request interceptor, are answered as code -1.
 */
@ControllerAdvice
public class ExampleExceptionHandler {

    @ResponseBody
    @ExceptionHandler(BusinessException.class)
    public ResponseVo<String> business(BusinessException e) {
        return ResponseVo.<String>BUILDER().setCode(-1).setErrorId(e.getCode()).setDesc(e.getMessage());
    }
}
