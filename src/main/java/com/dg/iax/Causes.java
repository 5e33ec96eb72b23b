package com.dg.iax;

import java.util.HashMap;

/**
 * Lazily built table of cause codes to English text; get returns null for unknown codes, and the
 * lazy init is not synchronized.
 */
public class Causes {
	private static Causes instance;
	public static String get(int code) {
		if (instance == null) {
			instance = new Causes();
		}
		return instance.causes.get(code);
	}
	private HashMap<Integer, String> causes;
	private Causes() {
		// The value 54 is only the initial capacity and does not limit the number of entries.
		causes = new HashMap<Integer, String> (54);
		/** Número desconhecido ou não alocado */
		causes.put(1,"Unassigned/unallocated number");
		/** Rede de trânsito especificada inválida */
		causes.put(2,"No route to specified transit network");
		/** Rota para chamada não encontrada */
		causes.put(3,"No route to destination");
		/** Canal inaceitável */
		causes.put(6,"Channel unacceptable");
		/** Chamada concedida e retornada */
		causes.put(7,"Call awarded and delivered");
		/** Liberação normal */
		causes.put(16,"Normal call clearing");
		/** Usuário ocupado */
		causes.put(17,"User busy");
		/**O usuário não respondeu a chamada 
		(estabelecer conexão por alerta)  */
		causes.put(18,"No user response");
		/** O usuário alertou/não respondeu a chamada  */
		causes.put(19,"No answer");
		/** Chamada rejeitada */
		causes.put(21,"Call rejected");
		/** Número mudou. IE opcionais seguem este valor */
		causes.put(22,"Number changed");
		/** Destino fora do ar */
		causes.put(27,"Destination out of order");
		/** Formato do número inválido */
		causes.put(28,"Invalid number format/incomplete number");
		/** Recurso rejeitado */
		causes.put(29,"Facility rejected");
		/** Status indeterminado. Retornado em resposta a mensagens de status */
		causes.put(30,"Response to status enquiry");
		/** Causa do normal/não especificada */
		causes.put(31,"Normal, unspecified");
		/** Circuito/canal indisponível */
		causes.put(34,"No circuit/channel available");
		/** Rede fora do ar */
		causes.put(38,"Network out of order");
		/** Falha temporária */
		causes.put(41,"Temporary failure");
		/** Situação de congestionamento na rede */
		causes.put(42,"Switch congestion");
		/** Informação de acesso descartada */
		causes.put(43,"Access information discarded");
		/** Canal solicitado indisponível */
		causes.put(44,"Request channel not available");
		/** Uma chamada priooritário “precedeu” outro 
		recurso que estava em serviço */
		causes.put(45,"Preempted");
		/** Indisponibilidade temporária de um recurso solicitado */
		causes.put(47,"Resource unavailable, unspecified");
		/** Um recurso especificado não está disponível no tipo de acesso selecionado */
		causes.put(50,"Facility not subscribed");
		/** Caso de barramento ocorrer */
		causes.put(52,"Outgoing call barred");
		/** Caso de barramento ocorrer */
		causes.put(54,"Incoming call barred");
		/** O usuário solicitou tipo de informação de serviço 
		não autorizada em um canal */
		causes.put(57,"Bearer capability not authorized");
		/** O usuário iniciou o tipo de informação de serviço  
		na largura de banda da interface */
		causes.put(58,"Bearer capability not available");
		/** Serviço ou opção 
		Tipo de informação de serviço 
		não implementada */
		causes.put(63,"Service or option not available");
		/** Tipo de informação de serviço não implementado */
		causes.put(65,"Bearer capability not implemented");
		/** Este código tem menos o significado de uma resposta a uma mensagem 
		ou status com uma CI de um identificador de canal 
		que deve ser indicado do lado de recepção */
		causes.put(66,"Channel type not implemented");
		/** Este código tem menos o significado de uma resposta a uma 
		mensagem ou status com uma CI de um 
		identificador de recurso especificado 
		que deve ser indicado do lado de recepção */
		causes.put(69,"Facility not implemented");
		/** Esse código é utilizado para reportar que apenas 
		a versão restrita do tipo de informação está disponível.*/
		causes.put(70,"Only restricted digital information bearer capability is available");
		/** Serviço ou Opção não disponível/não implementado */
		causes.put(79,"Service or option not available");
		/** O valor da CI de uma mensagem recebida 
		indica uma mensagem inválida */
		causes.put(81,"Invalid call reference");
		/** Chamada ocorrendo indica uma CI de 
		canal que não possui nenhuma correspondência à CI da chamada */
		causes.put(82,"Identified channel does not exist");
		/** Uma chamada suspensa existe neste nó/ interface 
		mas é diferente do identificador da chamada atual */
		causes.put(83,"A suspended call exists, but this call identity does not");
		/** O valor de uma CI de uma chamada suspensa solicitada está em uso 
		como identificador de uma chamada suspensa */
		causes.put(84,"Call identity in use");
		/** Não há chamada suspensa */
		causes.put(85,"No call suspended");
		/** Chamada solicitada foi finalizada */
		causes.put(86,"Call has been cleared");
		/** Esta causa indica que uma mensagem foi recebida e indicou 
		um nome de ponta de destino incompatível no Complete_address IE */
		causes.put(88,"Incompatible destination");
		/** Esse código é utilizado para reportar que a informação 
		de seleção rede de trânsito IE foi mal formada */
		causes.put(91,"Invalid transit network selection");
		/** Causado por qualquer outra classe de mensagemnão encontrada abaixo */
		causes.put(95,"Invalid message, unspecified");
		/*Abaixo estão encontrados alguns valores de causa referente 
		à operação de mensagens */
		/** Esta causa indica que uma mensagem foi recebida, mas contêm 
		uma mensagem que não contem um IE requerido para este tipo de mensagem */
		causes.put(96,"Mandatory information element missing");
		/** Esta causa indica que uma mensagem foi recebida, mas contém um 
		código de mensagem não conhecido ou não implementado */
		causes.put(97,"Message type nonexistent/not implemented");
		/** Esta causa indica que o estado de uma mensagem recebida é incompatível 
		com o estado de uma chamada. */
		causes.put(98,"Message not compatible with call state");
		/** Esta causa indica que uma mensagem recebida contém um IE 
		com um identificador que não é conhecido por este equipamento 
		ou não implementado por este equipamento */
		causes.put(99,"Information element nonexistent");
		/** Esta causa indica que uma mensagem recebida contém um 
		IE incompleto ou incompreendido. */
		causes.put(100,"Invalid information element contents");
		/** Indica que uma mensagem recebida é incompatível com o estado do chamador */
		causes.put(101,"Message not compatible with call state");
		/** Esta causa é enviada por um equipamento para reportar a expiração 
		de um tempo limite. */
		causes.put(102,"Recovery on time expiration");
		/** Esta causa indica que uma mensagem recebida contém um IE requerido
		com comprimento incorreto */
		causes.put(103,"Mandatory information element length error");
		/** Esta causa indica que a mensagem recebida contém uma das possíveis 
		condições seguintes: o campo de protocolo discriminante é diferente do 
		assumido; a CI contém um comprimento diferente da normal (2bits); 
		o campo número da CI não foi codificado corretamente; o tipo de mensagem 
		está codificado incorretamente ou campos de controle (flags) estão 
		codificados incorretamente */
		causes.put(111,"Protocol error, unspecified");
		/** para enviar um “interworking by system”  no tratamento de requerimento 
		de outro sistema que causaria a transferência dessa informação */
		causes.put(127,"Internetworking, unspecified");
		
	}
	
}
