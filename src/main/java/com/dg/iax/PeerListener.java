package com.dg.iax;

/**
 * Receber callbacks de registro e chamadas.
 */
public interface PeerListener {
    
    /**
     * Chamado quando o servidor verifica que a conta n&atilde;o
     * pode registrar.
     * 
     * @see registered()
     */
    void registrationError();
    
    /**
     * Chamado quando o servidor rejeita o registro.
     * 
     * @param code Porque em n&uacute;meros
     * @param cause Por extenso
     */
    void registrationRejected(int code, String cause);
    
    /**
     * Chamado quando o servidor verifica e registra a conta.
     */
    void registered();
    
    /**
     * Chamado quando o servidor desloga a conta.
     * 
     * @see registrationError()
     */
    void unregistered();
        
    /**
     * Chamado quando o servidor rejeita uma chamada.
     * 
     * @param call Chamada
     * @param code Raz&atilde;o por c&oacute;digo num&eacute;rico
     * @param cause Raz&atilde;o por extenso
     */
    void rejected(VoiceCall call, int code, String cause);
    
    /**
     * Chamado durante o estado de toque da linha. N&atilde;o
     * necessariamente todas as chamadas ter&atilde;o esse callback
     * chamado.
     * 
     * @param call Chamada
     */
    void ringing(VoiceCall call);
    
    /**
     * Chamado quando a chamada &eacute; atendida.
     * 
     * @param call Chamada
     */
    void answered(VoiceCall call);
    
    /**
     * Chamado quando a chamada &eacute; desligada.
     * 
     * @param call Chamada
     * @param code Raz&atilde;o por c&oacute;digo num&eacute;rico
     * @param cause Raz&atilde;o por extenso
     */
    void hangup(VoiceCall call, int code, String cause);
    
    /**
     * Chamado quando ocorre algum erro da chamada.
     * 
     * @param call Chamada
     */
    void error(VoiceCall call);
    
    /**
     * Chamado a cada audioframe recebido.
     * 
     * @param call Chamada
     * @param samples &Aacute;udio decodificado
     */
    void audio(VoiceCall call, byte[] samples); 
}
